/*
 * Writes switch rows through JdbcDao, with each call running in one programmatic transaction from
 * the supplied manager. Add inserts a batch and returns the generated keys as longs. Update and
 * soft delete work key by key: first for the given company, then for the shared all-company row if
 * nothing matched. Both report which company IDs were touched so the caller can evict those
 * caches.
 */
package com.calvatro.project.support.config.switcher;

import com.google.common.collect.Sets;
import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.Query;
import com.calvatro.db.query.QueryHelper;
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

public class DefaultSwitcherWrite implements ISwitcherWrite {

    private JdbcDao miscJdbcDao;
    private PlatformTransactionManager tx;

    public DefaultSwitcherWrite(JdbcDao miscJdbcDao, PlatformTransactionManager tx) {
        this.miscJdbcDao = miscJdbcDao;
        this.tx = tx;
    }

    @Override
    public long[] add(List<SwitchConfig> cfgs) {
        // PROPAGATION_REQUIRED joins a transaction already active on the thread; in that case the
        // commit below only ends participation, and the outer transaction decides.
        TransactionDefinition txDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRED);
        TransactionStatus txStatus = tx.getTransaction(txDefinition);
        try {
            // The column set is derived from the first element only and applied to the whole
            // batch. An empty list throws here and is rolled back.
            SwitchConfig cfg = cfgs.get(0);
            String[] insertFields = cfg.getInsertFields();
            String[] excludeFields = QueryHelper.getDBFieldNames(SwitchConfig.class, "", insertFields);
            Serializable[] pks = miscJdbcDao.batchAdd(SwitchConfig.class, cfgs.toArray(), excludeFields);
            // The commit happens before key conversion, so a conversion failure reaches
            // doRollbackTx after completion, where it does nothing.
            doCommitTx(txStatus);
            if (pks == null) {
                return null;
            } else {
                long[] ids = new long[pks.length];
                int idx = 0;
                for (Serializable pk : pks) {
                    ids[idx++] = ValueUtils.convert(pk, long.class);
                }
                return ids;
            }
        } catch (Exception e) {
            doRollbackTx(txStatus);
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    @Override
    public Object[] update(List<SwitchConfig> cfgs) {
        TransactionDefinition txDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRED);
        TransactionStatus txStatus = tx.getTransaction(txDefinition);
        try {
            int affectedRows = 0;
            Set<Long> companyIds = Sets.newHashSet();
            for (SwitchConfig cfg : cfgs) {
                Long _companyId = cfg.getCompanyId();
                int row = doUpdate(cfg, _companyId);
                // Example: company 5 has no live row for key k, so 0 rows match and the same
                // fields are applied to the ALL_COMPANY_ID row instead. That ID is recorded so its
                // cache gets evicted.
                if (row < 1) {
                    _companyId = OdyHelper.ALL_COMPANY_ID;
                    row = doUpdate(cfg, _companyId);
                }
                companyIds.add(_companyId);
                affectedRows += row;
            }
            doCommitTx(txStatus);
            // Element 0 is the Integer total of affected rows and element 1 the distinct company
            // IDs as Object[]; Switcher casts both.
            return new Object[] {affectedRows,  companyIds.toArray()};
        } catch (Exception e) {
            doRollbackTx(txStatus);
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    private int doUpdate(SwitchConfig cfg, Long _companyId) {
        // Only live rows with this key and company are touched, and only the columns from
        // getUpdateFields are written.
        return miscJdbcDao.updateFields(SwitchConfig.class, cfg,
                new Query().eq("`key`", cfg.getKey())
                        .eq("company_id", _companyId)
                        .eq("isDeleted", 0),
                cfg.getUpdateFields());
    }

    @Override
    public Object[] delete(Long companyId, String[] keys) {
        TransactionDefinition txDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRED);
        TransactionStatus txStatus = tx.getTransaction(txDefinition);
        try {
            int affectedRows = 0;
            Set<Long> companyIds = Sets.newHashSet();
            for (String key : keys) {
                Long _companyId = companyId;
                SwitchConfig cfg = new SwitchConfig();
                // Deletion is soft: the row stays with isDeleted set to 1, so it no longer matches
                // doUpdate or doDelete.
                cfg.setIsDeleted(1);
                int row = doDelete(key, companyId, cfg);
                if (row < 1) {
                    _companyId = OdyHelper.ALL_COMPANY_ID;
                    row = doDelete(key, _companyId, cfg);
                }
                affectedRows += row;
                companyIds.add(_companyId);
            }
            doCommitTx(txStatus);
            return new Object[] {affectedRows, companyIds.toArray()};
        } catch (Exception e) {
            doRollbackTx(txStatus);
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    private int doDelete(String key, Long _companyId, SwitchConfig cfg) {
        return miscJdbcDao.updateFields(SwitchConfig.class, cfg,
                new Query().eq("`key`", key)
                        .eq("company_id", _companyId)
                        .eq("isDeleted", 0),
                new String[] {"isDeleted"});
    }

    private void doCommitTx(TransactionStatus txStatus) {
        // A status that is already completed or marked rollback-only is not committed here.
        if (!(txStatus.isCompleted() || txStatus.isRollbackOnly())) {
            tx.commit(txStatus);
        }
    }

    private void doRollbackTx(TransactionStatus txStatus) {
        // Skipping completed statuses stops a rollback from being attempted after a commit has
        // already finished the transaction.
        if (!txStatus.isCompleted()) {
            tx.rollback(txStatus);
        }
    }


}
