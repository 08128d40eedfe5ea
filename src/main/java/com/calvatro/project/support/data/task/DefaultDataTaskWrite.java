/*
 * Writes data tasks through JdbcDao, running each operation in a programmatic transaction with
 * REQUIRED propagation. That transaction joins one already active on the thread or starts a new
 * one. Any failure is rolled back and rethrown as a runtime exception. Deletion is logical: it
 * sets isDeleted to 1 and updates only that field.
 */
package com.calvatro.project.support.data.task;

import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.util.exception.ExceptionUtils;
import com.calvatro.util.value.ValueUtils;

import java.io.Serializable;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class DefaultDataTaskWrite implements IDataTaskWrite {

    private JdbcDao miscJdbcDao;
    private PlatformTransactionManager tx;

    public DefaultDataTaskWrite(JdbcDao miscJdbcDao, PlatformTransactionManager tx) {
        this.miscJdbcDao = miscJdbcDao;
        this.tx = tx;
    }


    @Override
    public Long add(DataTask task) {
        TransactionDefinition txDefinition = new DefaultTransactionDefinition(Propagation.REQUIRED.value());
        TransactionStatus txStatus = tx.getTransaction(txDefinition);
        try {
            Serializable pk = miscJdbcDao.add(task.getClass(), task);
            doCommitTx(txStatus);
            // JdbcDao returns the key as any Serializable type; ValueUtils converts it to the Long
            // the interface promises.
            return ValueUtils.convert(pk, Long.class);
        } catch (Exception e) {
            doRollbackTx(txStatus);
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    @Override
    public int update(DataTask task) {
        TransactionDefinition txDefinition = new DefaultTransactionDefinition(Propagation.REQUIRED.value());
        TransactionStatus txStatus = tx.getTransaction(txDefinition);
        try {
            // The row is matched by its id property, and the count JdbcDao reports is returned to
            // the caller unchanged.
            int affectedRows = miscJdbcDao.update(task.getClass(), task, "id", null);
            doCommitTx(txStatus);
            return affectedRows;
        } catch (Exception e) {
            doRollbackTx(txStatus);
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    @Override
    public int delete(DataTask task) {
        TransactionDefinition txDefinition = new DefaultTransactionDefinition(Propagation.REQUIRED.value());
        TransactionStatus txStatus = tx.getTransaction(txDefinition);
        try {
            // The flag is set on the caller's object before the write, so it stays 1 even if the
            // update rolls back.
            task.setIsDeleted(1);
            int affectedRows = miscJdbcDao.updateFields(task.getClass(), task, "id", "isDeleted");
            doCommitTx(txStatus);
            return affectedRows;
        } catch (Exception e) {
            doRollbackTx(txStatus);
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    /**
     * Commit is skipped when the status is already completed or marked rollback-only, so a status
     * that an outer participant has doomed is not committed here.
     */
    private void doCommitTx(TransactionStatus txStatus) {
        if (!txStatus.isCompleted() && !txStatus.isRollbackOnly()) {
            tx.commit(txStatus);
        }
    }

    /**
     * Spring's transaction manager rejects completing a status twice, so rollback is only
     * attempted when commit has not already completed it.
     */
    private void doRollbackTx(TransactionStatus txStatus) {
        if (!txStatus.isCompleted()) {
            tx.rollback(txStatus);
        }
    }
}
