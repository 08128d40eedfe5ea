/*
 * Base class for XXL-JOB handlers that run a task once for each company id handed out by
 * XxlJobHelper. execute first lets a subclass stop the run. It then reads the shard total and
 * index from the executor and builds the lock key, task name and parsed parameter. Finally it
 * passes doExecute a callback that receives a company id and calls doExecuteOnCompanyId. When
 * getTransactionManager returns a manager, each callback runs in a new transaction, committed on
 * success and rolled back on an exception. Subclasses must supply parseParam and
 * doExecuteOnCompanyId and may override the other hooks.
 */
package com.calvatro.project.support.saas.job;

import com.calvatro.common.utils.log.LogUtils;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.util.ShardingUtil;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public abstract class XxlJobHandler<Param> extends IJobHandler {

    protected final Logger logger = LogUtils.getLogger(getClass());

    protected XxlJobHandler() {}

    @Override
    public ReturnT<String> execute(String param) throws Exception {
        // A non-null result ends the run and is returned as it is; the default hook returns null.
        ReturnT<String> canExecute = canExecute(param);
        if (canExecute != null) {
            return canExecute;
        }

        // Without sharding info the values stay 1 and 0, so the run acts as the only shard.
        ShardingUtil.ShardingVO shardingVO = ShardingUtil.getShardingVo();
        int modTotal = 1;
        int modIndex = 0;
        if (shardingVO != null) {
            modTotal = shardingVO.getTotal();
            modIndex = shardingVO.getIndex();
        }

        String lockKey = getLockKey(param, modTotal, modIndex);
        String jobName = getTaskName(param);
        Param parsedParam = parseParam(param);

        // When this hook returns false, no company is processed and a success result with an
        // explanatory message is returned instead.
        if (beforeExecuteCompanyIds(parsedParam, modTotal, modIndex)) {
            PlatformTransactionManager tx = getTransactionManager();
            return xxlJobHelper.doExecute(jobName, lockKey, modTotal, modIndex, (companyId, total, index) -> {
                TransactionStatus txStatus = null;
                try {
                    if (tx != null) {
                        // REQUIRES_NEW gives each company call its own transaction, so a failure
                        // rolls back only that company's work.
                        TransactionDefinition txDefinition = new DefaultTransactionDefinition(
                                TransactionDefinition.PROPAGATION_REQUIRES_NEW);
                        txStatus = tx.getTransaction(txDefinition);
                    }
                    doExecuteOnCompanyId(companyId, parsedParam, total, index);
                    doCompleteTx(tx, txStatus);
                } catch (Exception e) {
                    doRollbackTx(tx, txStatus);
                    // Rethrown after the rollback so doExecute still sees the failure.
                    throw e;
                }
            });
        }

        return new ReturnT<>(ReturnT.SUCCESS_CODE, jobName + " is not run for invoke beforeExecuteCompanyIds return false");
    }

    protected ReturnT<String> canExecute(String param) throws Exception {
        return null;
    }

    protected boolean beforeExecuteCompanyIds(Param param, int modTotal, int modIndex) {
        return true;
    }

    protected abstract void doExecuteOnCompanyId(Long companyId, Param param, int modTotal, int modIndex) throws Exception;


    protected abstract Param parseParam(String param);

    protected String getTaskName(String param) {
        return jobName;
    }

    protected String getLockKey(String param, int modTotal, int modIndex) {
        // Example: for class MyJob, param "a" and index 2 this gives "MyJob_execute_a_2"; modTotal
        // is not part of the key.
        return getClass().getSimpleName() + "_execute_" + param + "_" + modIndex;
    }

    /**
     * With the default null, doExecuteOnCompanyId runs with no transaction at all.
     */
    public PlatformTransactionManager getTransactionManager() {
        return null;
    }

    private void doRollbackTx(PlatformTransactionManager tx, TransactionStatus txStatus) {
        // txStatus is null when getTransaction itself failed: there is nothing to roll back.
        if (tx == null || txStatus == null) {
            return;
        }
        if (!txStatus.isCompleted()) {
            tx.rollback(txStatus);
        }
    }

    /**
     * A status the job already completed is left alone; otherwise a rollback-only mark turns the
     * commit into a rollback.
     */
    private void doCompleteTx(PlatformTransactionManager tx, TransactionStatus txStatus) {
        if (tx == null) {
            return;
        }
        if (!txStatus.isCompleted()) {
            if (txStatus.isRollbackOnly()) {
                tx.rollback(txStatus);
            } else {
                tx.commit(txStatus);
            }
        }
    }

    /**
     * Static, so the count is shared by the instances of every subclass.
     */
    private static int jobNo = 0;

    @Resource
    private XxlJobHelper xxlJobHelper;

    /**
     * jobNo is read before it is increased, and the suffix uses the increased value. The first
     * handler created gets the bare simple name. Example: the second handler created, of any
     * subclass, gets the suffix "-2".
     */
    private String jobName = getClass().getSimpleName() + (jobNo++ > 0 ? "-" + jobNo : "");
}
