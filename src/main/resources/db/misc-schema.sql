-- Tables of the misc database (com.calvatro.project.config.*), MariaDB.

CREATE TABLE IF NOT EXISTS domain_info (
  id                    BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cookie_domain         VARCHAR(255) NULL,
  access_domain         VARCHAR(255) NULL,
  business_channel_code VARCHAR(64)  NULL,
  is_platform           TINYINT      NULL,
  company_id            BIGINT       NULL,
  platform_type         INT          NULL,
  product_type          INT          NULL,
  platform_id           INT          NULL,
  lable                 VARCHAR(64)  NULL,
  is_deleted            TINYINT      NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS code (
  id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
  pool        VARCHAR(64)  NOT NULL,
  category    VARCHAR(128) NOT NULL,
  parent_code VARCHAR(128) NULL,
  code        VARCHAR(128) NOT NULL,
  name        VARCHAR(512) NULL,
  data_type   VARCHAR(32)  NULL,
  language    VARCHAR(16)  NOT NULL,
  sort        INT          NULL,
  company_id  BIGINT       NOT NULL,
  is_deleted  TINYINT      NOT NULL DEFAULT 0,
  KEY idx_code_lookup (pool, category, language, company_id)
);

CREATE TABLE IF NOT EXISTS area (
  id           BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
  code         INT          NOT NULL,
  name         VARCHAR(128) NULL,
  name_lan2    VARCHAR(128) NULL,
  abbreviation VARCHAR(64)  NULL,
  level        INT          NULL,
  `parentCode` INT          NULL,
  tag          VARCHAR(64)  NULL,
  ext_field1   VARCHAR(255) NULL,
  ext_field2   VARCHAR(255) NULL,
  ext_field3   VARCHAR(255) NULL,
  ext_field4   VARCHAR(255) NULL,
  ext_field5   VARCHAR(255) NULL,
  is_available TINYINT      NOT NULL DEFAULT 1,
  is_deleted   TINYINT      NOT NULL DEFAULT 0,
  KEY idx_area_code (code),
  KEY idx_area_parent (`parentCode`)
);

CREATE TABLE IF NOT EXISTS currency (
  id               BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
  currency_code    VARCHAR(32) NOT NULL,
  currency_name    VARCHAR(64) NULL,
  currency_name_en VARCHAR(64) NULL,
  country_code     VARCHAR(32) NULL,
  country_name     VARCHAR(64) NULL,
  symbol           VARCHAR(16) NULL,
  currency_status  INT         NOT NULL DEFAULT 0,
  company_id       BIGINT      NOT NULL,
  is_deleted       TINYINT     NOT NULL DEFAULT 0,
  create_time      DATETIME    NULL,
  create_userid    BIGINT      NULL,
  create_username  VARCHAR(64) NULL,
  update_time      DATETIME    NULL,
  update_userid    BIGINT      NULL,
  update_username  VARCHAR(64) NULL,
  KEY idx_currency_company (company_id, currency_code)
);

CREATE TABLE IF NOT EXISTS tax_classification_code (
  id              BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
  code            VARCHAR(64)   NOT NULL,
  name            VARCHAR(255)  NULL,
  tax_rate        DECIMAL(10,4) NULL,
  tax_unit        VARCHAR(32)   NULL,
  remark          VARCHAR(512)  NULL,
  status          INT           NOT NULL DEFAULT 0,
  company_id      BIGINT        NOT NULL,
  is_deleted      TINYINT       NOT NULL DEFAULT 0,
  create_time     DATETIME      NULL,
  create_userid   BIGINT        NULL,
  create_username VARCHAR(64)   NULL,
  update_time     DATETIME      NULL,
  update_userid   BIGINT        NULL,
  update_username VARCHAR(64)   NULL,
  KEY idx_tax_company (company_id, code)
);

CREATE TABLE IF NOT EXISTS page_info (
  id         BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
  pool       VARCHAR(64)  NULL,
  `key`      VARCHAR(128) NOT NULL,
  value      MEDIUMTEXT   NULL,
  note       VARCHAR(512) NULL,
  parent_key VARCHAR(128) NULL,
  sort       INT          NOT NULL DEFAULT 0,
  company_id BIGINT       NULL,
  is_deleted TINYINT      NOT NULL DEFAULT 0,
  KEY idx_page_lookup (pool, company_id, sort)
);

CREATE TABLE IF NOT EXISTS switch_config (
  id              BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `type`          INT          NULL,
  `key`           VARCHAR(128) NOT NULL,
  `on`            TINYINT      NULL,
  note            VARCHAR(512) NULL,
  company_id      BIGINT       NOT NULL,
  is_deleted      TINYINT      NOT NULL DEFAULT 0,
  create_time     DATETIME     NULL,
  create_userid   BIGINT       NULL,
  create_username VARCHAR(64)  NULL,
  update_time     DATETIME     NULL,
  update_userid   BIGINT       NULL,
  update_username VARCHAR(64)  NULL,
  KEY idx_switch_company (company_id, `key`)
);

CREATE TABLE IF NOT EXISTS api_group_config (
  id         BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
  pool       VARCHAR(64)  NOT NULL,
  `group`    VARCHAR(64)  NOT NULL,
  url        VARCHAR(255) NOT NULL,
  company_id BIGINT       NULL,
  is_deleted TINYINT      NOT NULL DEFAULT 0,
  KEY idx_api_group (pool)
);

-- data: import/export task centre and the import and export configurations
CREATE TABLE IF NOT EXISTS data_task (
  id               BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
  pool             VARCHAR(64)   NULL,
  task_type        VARCHAR(64)   NULL,
  `type`           TINYINT       NULL,
  status           TINYINT       NULL,
  file_name        VARCHAR(255)  NULL,
  file_path        VARCHAR(1024) NULL,
  failed_file_path VARCHAR(1024) NULL,
  failed_message   VARCHAR(2000) NULL,
  total_count      INT           NULL,
  success_count    INT           NULL,
  failed_count     INT           NULL,
  start_time       DATETIME      NULL,
  end_time         DATETIME      NULL,
  merchant_id      BIGINT        NULL,
  server_ip        VARCHAR(64)   NULL,
  company_id       BIGINT        NULL,
  is_deleted       TINYINT       NOT NULL DEFAULT 0,
  create_time      DATETIME      NULL,
  create_userid    BIGINT        NULL,
  create_username  VARCHAR(64)   NULL,
  update_time      DATETIME      NULL,
  update_userid    BIGINT        NULL,
  update_username  VARCHAR(64)   NULL,
  KEY idx_data_task (pool, company_id, is_deleted)
);

CREATE TABLE IF NOT EXISTS data_import_config (
  id              BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
  pool            VARCHAR(64)  NOT NULL,
  `type`          VARCHAR(64)  NOT NULL,
  company_id      BIGINT       NOT NULL,
  is_auto_trim    TINYINT      NULL,
  is_auto_mapping TINYINT      NULL,
  title_row       INT          NULL,
  header_row      INT          NULL,
  data_start_row  INT          NULL,
  max_rows        INT          NULL,
  sheet_indexes   VARCHAR(64)  NULL,
  date_format     VARCHAR(32)  NULL,
  insert_sql      TEXT         NULL,
  update_sql      TEXT         NULL,
  handler         VARCHAR(128) NULL,
  is_deleted      TINYINT      NOT NULL DEFAULT 0,
  KEY idx_data_import_config (pool, `type`, company_id)
);

CREATE TABLE IF NOT EXISTS data_import_config_item (
  id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
  config_id   BIGINT       NOT NULL,
  company_id  BIGINT       NOT NULL,
  item_type   VARCHAR(64)  NULL,
  title       VARCHAR(128) NOT NULL,
  field       VARCHAR(64)  NOT NULL,
  data_type   VARCHAR(32)  NULL,
  date_format VARCHAR(32)  NULL,
  is_required TINYINT      NULL,
  is_deleted  TINYINT      NOT NULL DEFAULT 0,
  KEY idx_data_import_config_item (config_id, company_id)
);

CREATE TABLE IF NOT EXISTS data_import_config_ext (
  id         BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
  config_id  BIGINT      NOT NULL,
  company_id BIGINT      NOT NULL,
  item_type  VARCHAR(64) NULL,
  ext_type   VARCHAR(16) NOT NULL,
  name       VARCHAR(64) NOT NULL,
  value      TEXT        NULL,
  is_deleted TINYINT     NOT NULL DEFAULT 0,
  KEY idx_data_import_config_ext (config_id, company_id)
);

CREATE TABLE IF NOT EXISTS data_export_config (
  id                 BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
  pool               VARCHAR(64)  NOT NULL,
  `type`             VARCHAR(64)  NOT NULL,
  company_id         BIGINT       NOT NULL,
  file_name          VARCHAR(255) NULL,
  sheet_name         VARCHAR(64)  NULL,
  start_row          INT          NULL,
  max_rows           INT          NULL,
  date_format        VARCHAR(32)  NULL,
  auto_size          TINYINT      NULL,
  auto_break         TINYINT      NULL,
  is_write_header    TINYINT      NULL,
  is_title_col_index TINYINT      NULL,
  select_sql         TEXT         NULL,
  handler            VARCHAR(128) NULL,
  is_deleted         TINYINT      NOT NULL DEFAULT 0,
  KEY idx_data_export_config (pool, `type`, company_id)
);

CREATE TABLE IF NOT EXISTS data_export_config_item (
  id             BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
  config_id      BIGINT       NOT NULL,
  company_id     BIGINT       NOT NULL,
  sort           INT          NULL,
  field          VARCHAR(64)  NOT NULL,
  title          VARCHAR(128) NULL,
  data_type      VARCHAR(32)  NULL,
  data_format    VARCHAR(64)  NULL,
  bg_color       VARCHAR(32)  NULL,
  fg_color       VARCHAR(32)  NULL,
  align          VARCHAR(16)  NULL,
  vertical_align VARCHAR(16)  NULL,
  is_hidden      TINYINT      NULL,
  is_locked      TINYINT      NULL,
  font_name      VARCHAR(64)  NULL,
  font_color     VARCHAR(32)  NULL,
  font_bold      TINYINT      NULL,
  font_italic    TINYINT      NULL,
  font_strikeout TINYINT      NULL,
  is_deleted     TINYINT      NOT NULL DEFAULT 0,
  KEY idx_data_export_config_item (config_id, company_id, sort)
);

-- audit (com.calvatro.project.support.audit): per type, data mapping and handle scripts
CREATE TABLE IF NOT EXISTS audit_client_config (
  id                    BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
  audit_type            INT          NOT NULL,
  audit_data            VARCHAR(255) NOT NULL,
  audit_data_is_bean    TINYINT      NOT NULL DEFAULT 1,
  audit_handler         VARCHAR(255) NOT NULL,
  audit_handler_is_bean TINYINT      NOT NULL DEFAULT 1,
  extra_data_script     TEXT         NULL,
  is_deleted            TINYINT      NOT NULL DEFAULT 0,
  KEY idx_audit_client_type (audit_type)
);

CREATE TABLE IF NOT EXISTS audit_data_mapping (
  id         BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
  audit_type INT          NOT NULL,
  from_path  VARCHAR(255) NOT NULL,
  from_type  VARCHAR(32)  NULL,
  to_path    VARCHAR(255) NOT NULL,
  to_type    VARCHAR(32)  NULL,
  is_deleted TINYINT      NOT NULL DEFAULT 0,
  KEY idx_audit_mapping_type (audit_type)
);

CREATE TABLE IF NOT EXISTS audit_handle_script_config (
  id            BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
  audit_type    INT           NOT NULL,
  is_passed     TINYINT       NOT NULL,
  handle_script TEXT          NOT NULL,
  `condition`   VARCHAR(1024) NULL,
  is_deleted    TINYINT       NOT NULL DEFAULT 0,
  KEY idx_audit_script_type (audit_type, is_passed)
);
