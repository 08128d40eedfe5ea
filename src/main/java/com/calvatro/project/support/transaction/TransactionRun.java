/*
 * A chain node that wraps every node after it in one transaction. Its run method hands the chain
 * to a TransactionBox whose callback calls chain.next(), so later nodes execute while the
 * transaction is open, and it is committed or rolled back once they return or throw.
 */
package com.calvatro.project.support.transaction;

import com.calvatro.project.support.async.IRun;
import com.calvatro.project.support.async.IRunChain;
import com.calvatro.project.support.async.RunContext;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * 事务运行节点
 */
public class TransactionRun implements IRun {

    private TransactionBox box;

    public TransactionRun(PlatformTransactionManager transactionManager) {
        this(new TransactionBox(transactionManager));
    }

    public TransactionRun(PlatformTransactionManager transactionManager, int propagation) {
        this(new TransactionBox(transactionManager, propagation));
    }

    public TransactionRun(TransactionBox box) {
        this.box = box;
    }

    /**
     * Nothing to prepare here, because the box is fixed at construction.
     */
    @Override
    public void init(RunContext context) {}

    @Override
    public void run(IRunChain chain, RunContext context) {
        // The rest of the chain runs inside one transaction, which completes after chain.next()
        // returns or throws.
        box.run(t -> { chain.next(); return null; }, chain);
    }
}
