package com.calvatro.project.support.async;

public interface IRun {

    /**
     * 初始化线程变量
     *
     * @param ctx
     */
    public void init(RunContext ctx);

    /**
     * 使用 ctx 与 task 上下文传递线程变量
     *
     * @param chain
     * @param ctx
     */
    void run(IRunChain chain, RunContext ctx);
}
