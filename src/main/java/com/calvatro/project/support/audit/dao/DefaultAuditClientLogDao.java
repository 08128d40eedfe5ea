/*
 * Reads and writes audit client log rows through the log JdbcDao. The lookup runs in whatever
 * context the caller has. Each write opens its own REQUIRES_NEW transaction, commits on success,
 * and on any exception rolls back and rethrows unchecked, so a log entry is kept or lost
 * independently of the caller's transaction.
 */
package com.calvatro.project.support.audit.dao;

import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.Query;
import com.calvatro.project.support.audit.model.AuditClientLog;
import com.calvatro.util.exception.ExceptionUtils;
import com.calvatro.util.value.ValueUtils;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class DefaultAuditClientLogDao implements IAuditClientLogDao {

	private JdbcDao logJdbcDao;
	private PlatformTransactionManager tx;

	public DefaultAuditClientLogDao(JdbcDao logJdbcDao, PlatformTransactionManager transactionManager) {
		this.logJdbcDao = logJdbcDao;
		this.tx = transactionManager;
	}

	@Override
	public boolean exists(int auditType, String auditCode, Integer auditStatus) {
		// True when at least one row matches all three of type, code and status.
		long count = logJdbcDao.count(AuditClientLog.class,
				new Query().eq("auditType", auditType).eq("auditCode", auditCode).eq("auditStatus", auditStatus));
		return count > 0;
	}

	@Override
	public Long add(AuditClientLog log) {
		TransactionDefinition txDefinition = new DefaultTransactionDefinition(
				TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		TransactionStatus txStatus = this.tx.getTransaction(txDefinition);
		try {
			// The key generated for the id column is converted to Long, and the row is committed
			// before the id is returned.
			Long id = ValueUtils.convert(logJdbcDao.add(AuditClientLog.class, log, "id"), Long.class);
			doCommitTx(txStatus);
			return id;
		} catch (Exception e) {
			doRollbackTx(txStatus);
			throw ExceptionUtils.wrap2Runtime(e);
		}
	}

	@Override
	public void updateStatus(int auditType, String auditCode, Integer auditStatus, String callbackData) {
		TransactionDefinition txDefinition = new DefaultTransactionDefinition(
				TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		TransactionStatus txStatus = this.tx.getTransaction(txDefinition);
		try {
			AuditClientLog log = new AuditClientLog();
			log.setAuditCode(auditCode);
			log.setAuditStatus(auditStatus);
			log.setCallbackData(callbackData);
			// Only auditStatus and callbackData are written, to every row matching type and code.
			// auditType stays unset on the carrier object because only the where clause uses it.
			logJdbcDao.updateFields(AuditClientLog.class, log,
					new Query().eq("auditType", auditType).eq("auditCode", auditCode), "auditStatus", "callbackData");
			doCommitTx(txStatus);
		} catch (Exception e) {
			doRollbackTx(txStatus);
			throw ExceptionUtils.wrap2Runtime(e);
		}
	}

	/**
	 * These guards keep a transaction from being completed twice, which Spring rejects, for
	 * instance a rollback after a commit that already ran and threw.
	 */
	private void doCommitTx(TransactionStatus txStatus) {
		if (!txStatus.isCompleted() && !txStatus.isRollbackOnly()) {
			this.tx.commit(txStatus);
		}
	}

	private void doRollbackTx(TransactionStatus txStatus) {
		if (!txStatus.isCompleted()) {
			this.tx.rollback(txStatus);
		}
	}
}
