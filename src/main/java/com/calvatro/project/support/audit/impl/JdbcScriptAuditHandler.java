/*
 * Runs the configured handle scripts for an audit type when an audit is passed or rejected, and
 * executes each script's result as an SQL update through the JDBC DAO. Configs are loaded per
 * audit type and outcome (1 for passed, 0 for rejected) and kept in the in-memory cache. For each
 * config, an optional condition script decides whether it applies; the handle script then sees the
 * input as "param" and a fresh TableUpdate as "update", whose bound values go with the returned
 * SQL. Each applied config is committed in its own new transaction, and any exception rolls back
 * the one still open and is rethrown as a runtime exception.
 */
package com.calvatro.project.support.audit.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;
import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.project.component.cache.ProjectCacheManager;
import com.calvatro.project.support.audit.IAuditHandler;
import com.calvatro.project.support.audit.IAuditScriptExecutor;
import com.calvatro.project.support.audit.dao.IAuditHandleScriptConfigLoader;
import com.calvatro.project.support.audit.model.AuditHandleScriptConfig;
import com.calvatro.project.support.cache.OdyCache;
import com.calvatro.util.exception.ExceptionUtils;
import com.calvatro.util.value.ValueUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * @Description audit handler with auditHandleScriptConfig
 */
public class JdbcScriptAuditHandler implements IAuditHandler<Map<String, Object>> {
    private Logger logger = LoggerFactory.getLogger(getClass());
    private static final String CACHE_KEY_PREFIX = "_project_config_audit_handler";
    private IAuditHandleScriptConfigLoader auditHandleScriptConfigLoader;
    private ProjectCacheManager cacheManager;
    private IAuditScriptExecutor auditScriptExecutor;
    private JdbcDao jdbcDao;
    private PlatformTransactionManager tx;

    @Override
    public void onPassed(int auditType, Map<String, Object> in) {
        List<AuditHandleScriptConfig> configs = loadAndCache(auditType, 1);
        // A null or empty config list is rejected, so every audit type handled here needs at least
        // one script for the outcome.
        Assert.notEmpty(configs, "Audit handle script config error: config is empty on auditType=" + auditType);

        // REQUIRES_NEW suspends any transaction the caller holds, so these updates commit
        // independently of it.
        TransactionDefinition txDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        TransactionStatus txStatus = tx.getTransaction(txDefinition);
        // This first context is only the one logged below; the loop builds its own for each
        // config.
        Map<String, Object> context = ImmutableMap.of("update", new TableUpdate(auditScriptExecutor, in), "param", in);

        try {
            logger.debug("script context: {}", JSON.toJSONString(context));
            for (AuditHandleScriptConfig config : configs) {
                // A new TableUpdate per config keeps one script's clauses and bound values from
                // carrying into the next script's statement.
                context = ImmutableMap.of("update", new TableUpdate(auditScriptExecutor, in), "param", in);
                Assert.notNull(config.getHandleScript(), "Audit handle script config error: onPassed is null on id=" + config.getId());
                String condition = config.getCondition();
                if (StringUtils.hasText(condition)) {
                    // The condition's result is converted to boolean; false skips the config
                    // without opening a transaction or running its handle script.
                    boolean predicate = ValueUtils.convert(auditScriptExecutor.execute(condition, context), boolean.class);
                    if (!predicate) {
                        continue;
                    }
                }
                // A previous config's commit leaves the status completed, so a new transaction is
                // begun here; the first applied config uses the one opened before the loop.
                if (txStatus.isCompleted()) {
                    txStatus = tx.getTransaction(txDefinition);
                }
                logger.debug("execute script[{}] on passed by condition: {}", config.getHandleScript(), condition);
                // A null result means the script produced no SQL; the config is still committed,
                // with nothing done in it.
                Object sql = auditScriptExecutor.execute(config.getHandleScript(), context);
                if (sql != null) {
                    logger.debug("execute sql: {}", sql);
                    // The values come from the same TableUpdate the script used, in set-then-where
                    // order, matching the ? placeholders in the SQL its run() returned.
                    jdbcDao.executeUpdate(sql.toString(), ((TableUpdate) context.get("update")).getParams());
                }
                // Committing per config means a later failure rolls back only the work of the
                // config then in progress; earlier configs stay committed.
                doCommitTx(txStatus);
            }
            // When no config applied, the transaction opened before the loop is still open and is
            // committed here; otherwise this call does nothing.
            doCommitTx(txStatus);
        } catch (Exception e) {
            // Rollback happens only if the current status is not completed, e.g. when a condition
            // throws right after an earlier config's commit, there is nothing left to roll back.
            doRollbackTx(txStatus);
            throw ExceptionUtils.wrap2Runtime(e);
        }

    }

    /**
     * Same flow as onPassed, with the configs for outcome 0.
     */
    @Override
    public void onRejected(int auditType, Map<String, Object> in) {
        List<AuditHandleScriptConfig> configs = loadAndCache(auditType, 0);
        Assert.notEmpty(configs, "Audit handle script config error: config is empty on auditType=" + auditType);

        TransactionDefinition txDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        TransactionStatus txStatus = tx.getTransaction(txDefinition);
        Map<String, Object> context = ImmutableMap.of("update", new TableUpdate(auditScriptExecutor, in), "param", in);

        try {
            for (AuditHandleScriptConfig config : configs) {
                context = ImmutableMap.of("update", new TableUpdate(auditScriptExecutor, in), "param", in);
                Assert.notNull(config.getHandleScript(), "Audit handle script config error: onRejected is null on id=" + config.getId());
                String condition = config.getCondition();
                if (StringUtils.hasText(condition)) {
                    boolean predicate = ValueUtils.convert(auditScriptExecutor.execute(condition, context), boolean.class);
                    if (!predicate) {
                        continue;
                    }
                }
                if (txStatus.isCompleted()) {
                    txStatus = tx.getTransaction(txDefinition);
                }
                logger.debug("execute script[]{} on rejected: {}", config.getHandleScript(), condition);
                Object sql = auditScriptExecutor.execute(config.getHandleScript(), context);
                if (sql != null) {
                    logger.debug("execute sql: {}", sql);
                    jdbcDao.executeUpdate(sql.toString(), ((TableUpdate) context.get("update")).getParams());
                }
                doCommitTx(txStatus);
            }
            doCommitTx(txStatus);
        } catch (Exception e) {
            doRollbackTx(txStatus);
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    private void doCommitTx(TransactionStatus txStatus) {
        // Skipping completed and rollback-only statuses lets the commit after the loop be called
        // on an already committed status without error.
        if (!txStatus.isCompleted() && !txStatus.isRollbackOnly()) {
            tx.commit(txStatus);
        }
    }

    private void doRollbackTx(TransactionStatus txStatus) {
        if (!txStatus.isCompleted()) {
            tx.rollback(txStatus);
        }
    }

    private List<AuditHandleScriptConfig> loadAndCache(int auditType, int isPassed) {
        String cacheKey = getCacheKey(auditType, isPassed);
        // A null from the cache means not yet loaded; whatever the loader returns, empty list
        // included, is stored under the key.
        List<AuditHandleScriptConfig> configs = cacheManager.get(OdyCache.MEMORY, cacheKey);
        if (configs == null) {
            configs = auditHandleScriptConfigLoader.list(auditType, isPassed);
            cacheManager.put(OdyCache.MEMORY, cacheKey, configs);
        }
        return configs;
    }

    private String getCacheKey(int auditType, int isPassed) {
        // For example auditType 3 and isPassed 1 give "_project_config_audit_handler3@@1".
        return CACHE_KEY_PREFIX + auditType + "@@" + isPassed;
    }

    /// the following are setter methods.

    public void setJdbcDao(JdbcDao jdbcDao) {
        this.jdbcDao = jdbcDao;
    }

    public void setTx(PlatformTransactionManager tx) {
        this.tx = tx;
    }

    public void setAuditScriptExecutor(IAuditScriptExecutor auditScriptExecutor) {
        this.auditScriptExecutor = auditScriptExecutor;
    }

    public void setAuditHandleScriptConfigLoader(IAuditHandleScriptConfigLoader auditHandleScriptConfigLoader) {
        this.auditHandleScriptConfigLoader = auditHandleScriptConfigLoader;
    }

    public void setCacheManager(ProjectCacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }
}
