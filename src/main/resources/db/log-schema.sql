-- Tables of the log database (log.jdbc.*), MariaDB.

CREATE TABLE IF NOT EXISTS audit_client_log (
  id            BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
  audit_code    VARCHAR(64) NOT NULL,
  audit_type    INT         NOT NULL,
  audit_ref_id  VARCHAR(64) NULL,
  audit_status  TINYINT     NOT NULL,
  audit_data    MEDIUMTEXT  NULL,
  result_data   TEXT        NULL,
  callback_data MEDIUMTEXT  NULL,
  record_date   DATETIME    NOT NULL,
  KEY idx_audit_log (audit_type, audit_code, audit_status)
);
