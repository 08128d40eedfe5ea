/*
 * Adds, updates and soft-deletes PageInfo rows through the JdbcDao. Each call runs in a
 * transaction taken from the injected manager with REQUIRED propagation, so it joins a caller's
 * active transaction. update and delete look up each row by pool, key and company in a fixed
 * fallback order and report where the last item was found. doCommitTx and doRollbackTx check the
 * transaction state first, so the catch blocks can roll back after the try has already committed.
 */
package com.calvatro.project.support.config.page;

import com.google.common.collect.Sets;
import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.Query;
import com.calvatro.project.support.base.OdyHelper;
import com.calvatro.util.exception.ExceptionUtils;
import com.calvatro.util.value.ValueUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class DefaultPageInfoWrite implements IPageInfoWrite {

    private JdbcDao miscJdbcDao;
    private PlatformTransactionManager tx;

    public DefaultPageInfoWrite(JdbcDao miscJdbcDao, PlatformTransactionManager tx) {
        this.miscJdbcDao = miscJdbcDao;
        this.tx = tx;
    }

    @Override
    public long[] add(String pool, List<PageInfo> dtos) {
        TransactionDefinition txDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRED);
        TransactionStatus txStatus = tx.getTransaction(txDefinition);
        try {
            // The commit comes before the keys are converted. If a conversion fails, the catch
            // runs after the commit, doRollbackTx does nothing because the status is completed,
            // and the inserted rows stay.
            Serializable[] pks = miscJdbcDao.batchAdd(PageInfo.class, dtos.toArray(), "children");
            doCommitTx(txStatus);
            // A null key array from batchAdd is returned as null rather than an empty array.
            if (pks == null) {
                return null;
            }
            long[] ids = new long[pks.length];
            int idx = 0;
            for (Serializable pk : pks) {
                ids[idx++] = ValueUtils.convert(pk, long.class);
            }
            return ids;
        } catch (Exception e) {
            doRollbackTx(txStatus);
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    @Override
    public Object[] update(String pool, List<PageInfo> dtos, String... includeFields) {
        TransactionDefinition txDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRED);
        TransactionStatus txStatus = tx.getTransaction(txDefinition);
        try {
            int affectedRows = 0;
            // With no fields named, only the value column is written.
            if (includeFields == null || includeFields.length == 0) {
                includeFields = new String[] {"value"};
            }
            String updatePool = pool;
            Set<Long> companyIds = Sets.newHashSet();
            for (PageInfo info : dtos) {
                updatePool = pool;
                Long _companyId = info.getCompanyId();
                // Tries four lookups and stops at the first that changes a row: (pool, item
                // company), ("default", item company), (pool, ALL_COMPANY_ID), ("default",
                // ALL_COMPANY_ID). An item found only by the third lookup records ALL_COMPANY_ID
                // with the caller's pool.
                int row = doUpdate(info, updatePool, _companyId, includeFields, info.getKey());
                if (row < 1) {
                    updatePool = "default";
                    row = doUpdate(info, updatePool, _companyId, includeFields, info.getKey());
                }
                if (row < 1) {
                    updatePool = pool;
                    _companyId = OdyHelper.ALL_COMPANY_ID;
                    row = doUpdate(info, updatePool, _companyId, includeFields, info.getKey());
                }
                if (row < 1) {
                    updatePool = "default";
                    _companyId = OdyHelper.ALL_COMPANY_ID;
                    row = doUpdate(info, updatePool, _companyId, includeFields, info.getKey());
                }
                // The company of the last attempt is recorded even when no lookup matched, so an
                // item with no row adds ALL_COMPANY_ID with 0 rows.
                companyIds.add(_companyId);
                affectedRows += row;
            }
            doCommitTx(txStatus);
            // updatePool reflects only the last item; an empty dtos list gives {0, pool, []}.
            return new Object[] {affectedRows, updatePool, companyIds.toArray()};
        } catch (Exception e) {
            doRollbackTx(txStatus);
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    private int doUpdate(PageInfo info, String updatePool, Long _companyId, String[] includeFields, String key) {
        // Rows already soft-deleted are never updated. key is quoted with backticks so the column
        // name is read as an identifier.
        return miscJdbcDao.updateFields(PageInfo.class, info, new Query()
                .eq("pool", updatePool)
                .eq("`key`", key)
                .eq("company_id", _companyId)
                .eq("isDeleted", 0),
                includeFields);
    }

    @Override
    public Object[] delete(String pool, Long companyId, String[] keys) {
        TransactionDefinition txDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRED);
        TransactionStatus txStatus = tx.getTransaction(txDefinition);
        try {
            int affectedRows = 0;
            String updatePool = pool;
            Set<Long> companyIds = Sets.newHashSet();
            for (String key : keys) {
                // Deletion is soft: a blank PageInfo with isDeleted=1 is written through doDelete,
                // which touches only that field.
                PageInfo info = new PageInfo();
                info.setIsDeleted(1);
                updatePool = pool;
                Long _companyId = companyId;
                // Same four-step fallback as update, starting from the caller's companyId; a key
                // already deleted matches nothing and adds 0 rows.
                int row = doDelete(info, updatePool, key, _companyId);
                if (row < 1) {
                    updatePool = "default";
                    row = doDelete(info, updatePool, key, _companyId);
                }
                if (row < 1) {
                    updatePool = pool;
                    _companyId = OdyHelper.ALL_COMPANY_ID;
                    row = doDelete(info, updatePool, key, _companyId);
                }
                if (row < 1) {
                    updatePool = "default";
                    _companyId = OdyHelper.ALL_COMPANY_ID;
                    row = doDelete(info, updatePool, key, _companyId);
                }
                companyIds.add(_companyId);
                affectedRows += row;
            }
            doCommitTx(txStatus);
            // An empty keys array gives {0, pool, []}.
            return new Object[] {affectedRows, updatePool, companyIds.toArray()};
        } catch (Exception e) {
            doRollbackTx(txStatus);
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    private int doDelete(PageInfo info, String updatePool, String key, Long _companyId) {
        return miscJdbcDao.updateFields(PageInfo.class, info, new Query()
                .eq("pool", updatePool)
                .eq("`key`", key)
                .eq("company_id", _companyId)
                .eq("isDeleted", 0),
                    "isDeleted");
    }

    private void doCommitTx(TransactionStatus txStatus) {
        // A rollback-only status is not committed here.
        if (!txStatus.isCompleted() && !txStatus.isRollbackOnly()) {
            tx.commit(txStatus);
        }
    }

    private void doRollbackTx(TransactionStatus txStatus) {
        // Skips a transaction that is already completed, such as one committed before a later step
        // failed.
        if (!txStatus.isCompleted()) {
            tx.rollback(txStatus);
        }
    }
}
