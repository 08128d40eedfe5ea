/*
 * Wraps each submitted Runnable in a chain of IRun steps. decorate calls every step's init in the
 * submitting thread against one fresh RunContext per task. The returned wrapper later starts the
 * chain in the worker thread, where each step runs and calls next, and the original task runs
 * last.
 */
package com.calvatro.project.support.async;

import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.core.task.TaskDecorator;

public class ProjectTaskDecorator implements TaskDecorator {
    private List<IRun> runs;

    public ProjectTaskDecorator(List<IRun> runs) {
        this.runs = runs;
    }

    @Override
    public Runnable decorate(Runnable runnable) {
        RunContext ctx = new RunContext();
        RunChain chain = new RunChain(runnable, ctx);
        // Steps keep list order: with steps A then B, start runs A, A's next runs B, and B's next
        // runs the task.
        for (IRun run : runs) {
            run.init(ctx);
            chain.addRun(run);
        }

        return new RunnableWrapper(chain);
    }

    private static class RunnableWrapper implements Runnable {
        private RunChain chain;

        public RunnableWrapper(RunChain chain) {
            this.chain = chain;
        }

        @Override
        public void run() {
            chain.start();
        }
    }

    private static class RunChain implements IRunChain {
        private Runnable runnable;
        private RunContext ctx;
        private List<IRun> runList = Lists.newArrayList();
        /**
         * Never reset, so each chain is walked once; if a step skips next, the later steps and the
         * task do not run.
         */
        private int index;

        public RunChain(Runnable runnable, RunContext ctx) {
            this.runnable = runnable;
            this.ctx = ctx;
        }

        public void addRun(IRun run) {
            runList.add(run);
        }

        void start() {
            if (runList.isEmpty()) {
                runnable.run();
            } else {
                runList.get(index++).run(this, ctx);
            }
        }

        @Override
        public void next() {
            if (index < runList.size()) {
                runList.get(index++).run(this, ctx);
            } else {
                runnable.run();
            }
        }
    }
}
