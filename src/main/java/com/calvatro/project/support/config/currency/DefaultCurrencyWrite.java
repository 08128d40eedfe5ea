/*
 * Writes currencies through the misc JdbcDao, each call in its own programmatic transaction from
 * the injected PlatformTransactionManager. Add inserts a batch, while update and soft delete each
 * try the caller's company first and fall back to the OdyHelper.ALL_COMPANY_ID rows when no row
 * matched. Update and delete return an Object array holding the summed row count and the company
 * ids they targeted, which CurrencyManager uses to choose which cache keys to evict. On any
 * exception the transaction is rolled back unless it already completed, and the exception is
 * rethrown wrapped as a runtime exception.
 */
package com.calvatro.project.support.config.currency;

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

public class DefaultCurrencyWrite implements ICurrencyWrite {
	private JdbcDao miscJdbcDao;
	private PlatformTransactionManager tx;

	public DefaultCurrencyWrite(JdbcDao miscJdbcDao, PlatformTransactionManager tx){
		this.miscJdbcDao = miscJdbcDao;
		this.tx = tx;
	}

	@Override
	public long[] add(List<Currency> cfgs) {
		// PROPAGATION_REQUIRED joins a transaction already active on this manager, or starts a new
		// one.
		TransactionDefinition txDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRED);
		TransactionStatus txStatus = tx.getTransaction(txDefinition);
		try {
			Currency cfg = cfgs.get(0);
			// The first element's insert fields decide the columns for the whole batch, so every
			// element should set the same fields.
			String[] insertFields = cfg.getInsertFields();
			String[] excludeFields = QueryHelper.getDBFieldNames(Currency.class, "", insertFields);
			Serializable[] pks = miscJdbcDao.batchAdd(Currency.class, cfgs.toArray(), excludeFields);
			// The commit happens before the keys are converted; if conversion then fails,
			// doRollbackTx sees a completed status and does nothing.
			doCommitTx(txStatus);

			if (pks == null){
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
	public Object[] update(List<Currency> cfgs) {
		TransactionDefinition txDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRED);
		TransactionStatus txStatus = tx.getTransaction(txDefinition);
		try {
			int affectedRows = 0;
			Set<Long> companyIds = Sets.newHashSet();
			for (Currency cfg : cfgs) {
				Long _companyId = cfg.getCompanyId();
				// 修改优先级: 优先修改当前公司的数据, 如果没有修改到, 则尝试修改通用数据
				int row = doUpdate(cfg, _companyId);
				// Example: an update for company 7 of a code that exists only in the all-company
				// data touches 0 rows, then 1 row on the retry, and ALL_COMPANY_ID is recorded.
				if (row < 1){
					_companyId = OdyHelper.ALL_COMPANY_ID;
					// 尝试修改通用商户数据
					row = doUpdate(cfg, _companyId);
				}
				// The fallback id is recorded even when the retry also touches no row, but the
				// manager evicts only when the total count is above zero.
				companyIds.add(_companyId);
				affectedRows += row;
			}
			doCommitTx(txStatus);
			// The count is boxed to Integer, which the manager unboxes with an int cast; the ids
			// come from a set, so each appears once.
			return new Object[]{affectedRows, companyIds.toArray()};
		} catch (Exception e) {
			doRollbackTx(txStatus);
			throw ExceptionUtils.wrap2Runtime(e);
		}
	}

	private int doUpdate(Currency cfg, Long _companyId) {
		return miscJdbcDao.updateFields(
				Currency.class,
				cfg,
				new Query()
						.eq("currencyCode", cfg.getCurrencyCode())
						.eq("company_id", _companyId)
						.eq("isDeleted", 0),
				cfg.getUpdateFields());
	}

	@Override
	public Object[] delete(Long companyId, String[] codes) {
		TransactionDefinition txDefinition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRED);
		TransactionStatus txStatus = tx.getTransaction(txDefinition);
		try {
			int affectedRows = 0;
			Set<Long> companyIds = Sets.newHashSet();
			for (String code : codes) {
				Long _companyId = companyId;
				// 删除数据: 优先删除当前公司的数据, 如果没有删除到, 则尝试删除通用数据
				Currency cfg = new Currency();
				// Deleting is a soft delete: only isDeleted is set to 1, and the same instance is
				// reused for both attempts.
				cfg.setIsDeleted(1);
				// The first attempt uses the company id passed in, not the one from any Currency,
				// because delete receives only codes.
				int row = doDelete(code, companyId, cfg);
				if (row < 1){
					_companyId = OdyHelper.ALL_COMPANY_ID;
					// 尝试删除通用商户数据
					row = doDelete(code, _companyId, cfg);
				}
				companyIds.add(_companyId);
				affectedRows += row;
			}
			doCommitTx(txStatus);
			return new Object[]{affectedRows, companyIds.toArray()};
		} catch (Exception e) {
			doRollbackTx(txStatus);
			throw ExceptionUtils.wrap2Runtime(e);
		}
	}

	private int doDelete(String code, Long _companyId, Currency cfg) {
		return miscJdbcDao.updateFields(
				Currency.class,
				cfg,
				new Query()
						.eq("currencyCode", code)
						.eq("company_id", _companyId)
						.eq("isDeleted", 0),
				new String[]{"isDeleted"});
	}

	private void doCommitTx(TransactionStatus txStatus) {
		// Commit only when the status is neither completed nor marked rollback-only.
		if (!txStatus.isCompleted() && !txStatus.isRollbackOnly()) {
			tx.commit(txStatus);
		}
	}

	private void doRollbackTx(TransactionStatus txStatus) {
		// The isCompleted check keeps a second rollback, or a rollback after a finished commit,
		// from being attempted.
		if (!txStatus.isCompleted()) {
			tx.rollback(txStatus);
		}
	}

}
