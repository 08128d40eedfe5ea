/*
 * Runs a function, consumer or supplier inside one programmatic transaction taken from a Spring
 * PlatformTransactionManager with a fixed propagation behaviour. The consumer and supplier
 * overloads wrap their callback as a Function and go through the Function overload. That overload
 * begins the transaction, applies the callback and marks it rollback-only on a RuntimeException or
 * Error. In finally it commits or rolls back, unless the transaction is already completed.
 */
package com.calvatro.project.support.transaction;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * 事务包装类
 */
public class TransactionBox {

    private PlatformTransactionManager transactionManager;

    private int propagation;

    public TransactionBox(PlatformTransactionManager transactionManager) {
        // The default propagation, REQUIRED, joins a transaction already open in the caller or
        // starts a new one.
        this(transactionManager, TransactionDefinition.PROPAGATION_REQUIRED);
    }

    public TransactionBox(PlatformTransactionManager transactionManager, int propagation) {
        this.transactionManager = transactionManager;
        this.propagation = propagation;
    }

    public <T, R> R run(Function<T, R> function, T t) {
        TransactionStatus txStatus = null;
        try {
            TransactionDefinition txDefinition = new DefaultTransactionDefinition(this.propagation);
            // 1、通过getTransaction方法开启事务
            txStatus = transactionManager.getTransaction(txDefinition);
            // The result is computed before finally commits, so a failing commit replaces the
            // returned value with an exception.
            return function.apply(t);
        }
        catch (RuntimeException | Error e) {
            // 执行中抛出异常时标记为仅回滚，已写入的数据不提交
            if (null != txStatus) {
                txStatus.setRollbackOnly();
            }
            throw e;
        }
        finally {
            // 2、事务未完成时，根据rollback-only标记提交或回滚事务
            if (null != txStatus && !txStatus.isCompleted()) {
                if (txStatus.isRollbackOnly()) {
                    // 已标记为仅回滚，回滚事务
                    transactionManager.rollback(txStatus);
                } else {
                    // 否则提交事务
                    transactionManager.commit(txStatus);
                }
            }
        }
    }

    public <T> void run(Consumer<T> consumer, T t) {
        // The lambda returns null typed as Void so that the Consumer fits the Function overload.
        this.<T, Void>run(t0 -> {consumer.accept(t0); return null;}, t);
    }

    public <T> T run(Supplier<T> supplier) {
        return this.<Void, T>run(t0 -> supplier.get(), null);
    }
}
