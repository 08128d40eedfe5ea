/*
 * Runs a job once per tenant under a lock keyed by job name and shard. The shorter overload reads
 * the current xxl-job shard, builds the lock key and delegates to the longer one. The longer
 * overload takes the lock, starts a trace session and fixes the locale to simplified Chinese. For
 * each tenant ID from the injected supplier, it sets the session tenant before calling the
 * callback. The lock, session tenant and trace are released in finally.
 */
package com.calvatro.project.support.saas.job;

import com.calvatro.architecture.trace.session.TraceSession;
import com.calvatro.common.utils.log.LogUtils;
import com.calvatro.project.component.lock.IProjectLock;
import com.calvatro.project.support.session.SessionHelper;
import com.calvatro.project.util.function.CheckedTriConsumer;
import com.calvatro.util.date.TimeUtils;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.log.XxlJobLogger;
import com.xxl.job.core.util.ShardingUtil;

import java.util.List;
import java.util.Locale;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.i18n.SimpleLocaleContext;

/**
 * 基于ProjectJobConfiguration配置的XxlJobHandler类提供的多租户Job实现帮助方法
 */
public class XxlJobHelper {

    protected final Logger logger = LogUtils.getLogger(getClass());

    @Resource
    private IProjectLock projectLock;
    @Resource
    private IXxlJobCompanyIdSupplier companyIdSupplier;

    public ReturnT<String> doExecute(String jobName, CheckedTriConsumer<Long/*companyId*/, Integer/*mod*/, Integer/*modIndex*/> doWithCompanyId) {
        ShardingUtil.ShardingVO shardingVO = ShardingUtil.getShardingVo();
        // A run without sharding is treated as shard 0 of 1, so a job named sync gets the lock key
        // sync_1_0.
        int modTotal = 1;
        int modIndex = 0;
        if (shardingVO != null) {
            modTotal = shardingVO.getTotal();
            modIndex = shardingVO.getIndex();
        }
        String lockKey = jobName + "_" + modTotal + "_" + modIndex;
        return doExecute(jobName, lockKey, modTotal, modIndex, doWithCompanyId);
    }

    public ReturnT<String> doExecute(String jobName, String lockKey, int modTotal, int modIndex, CheckedTriConsumer<Long/*companyId*/, Integer/*mod*/, Integer/*modIndex*/> doWithCompanyId) {
        // When the lock is held elsewhere the job is reported as a success without running, so a
        // skipped overlapping run does not show up as a failure.
        if (projectLock.tryLock(lockKey)) { // 拿锁并防止并行执行
            try {
                TraceSession.begin();
                LocaleContextHolder.setLocaleContext(new SimpleLocaleContext(Locale.SIMPLIFIED_CHINESE), true);
                XxlJobLogger.log("task {} is run ...", jobName);

                long start = System.currentTimeMillis();

                for (Long companyId : getCompanyIds(modTotal, modIndex)) {
                    XxlJobLogger.log("{}-{} with mod({}, {}) is running start.....", jobName, companyId, modTotal, modIndex);
                    SessionHelper.setCompanyId(companyId);
                    doWithCompanyId.accept(companyId, modTotal, modIndex);
                    SessionHelper.clearCompanyId();
                    XxlJobLogger.log("{}-{} with mod({}, {}) is running end.....", jobName, companyId, modTotal, modIndex);
                }

                long end = System.currentTimeMillis();
                XxlJobLogger.log("task {} is done, Time used: {}", jobName, TimeUtils.getSpentTimeText(end - start));
                return new ReturnT<>(IJobHandler.SUCCESS.getCode(), jobName + " is ok");
            } catch (Exception e) {
                XxlJobLogger.log(e);
                return new ReturnT<>(IJobHandler.FAIL.getCode(), e.getMessage());
            } finally {
                // Needed when a callback threw, since the clear inside the loop is then skipped.
                SessionHelper.clearCompanyId();
                try {
                    TraceSession.remove();
                } catch (Exception e) {
                }
                projectLock.unlock(lockKey);
            }
        }
        return new ReturnT<>(IJobHandler.SUCCESS.getCode(), jobName + " is not run for acquire lock failed");
    }

    /**
     * Protected so subclasses can narrow or replace the tenant list.
     */
    protected List<Long> getCompanyIds(int modTotal, int modIndex) {
        return companyIdSupplier.getCompanyIds(modTotal, modIndex);
    }

}
