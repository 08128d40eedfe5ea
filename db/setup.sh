#!/usr/bin/env bash
# Creates the databases and the user of application.properties on the local MariaDB (as root
# through its socket) and loads the schema into fresh databases. MISC_DB names the misc database
# (default misc) and LOG_DB the log database (default log), as they do for application.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
MISC_DB=${MISC_DB:-misc}
LOG_DB=${LOG_DB:-log}
mysql -uroot <<SQL
DROP DATABASE IF EXISTS $MISC_DB;
CREATE DATABASE $MISC_DB DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'misc'@'localhost' IDENTIFIED BY 'misc';
CREATE USER IF NOT EXISTS 'misc'@'127.0.0.1' IDENTIFIED BY 'misc';
GRANT ALL ON $MISC_DB.* TO 'misc'@'localhost';
GRANT ALL ON $MISC_DB.* TO 'misc'@'127.0.0.1';
DROP DATABASE IF EXISTS $LOG_DB;
CREATE DATABASE $LOG_DB DEFAULT CHARACTER SET utf8mb4;
GRANT ALL ON $LOG_DB.* TO 'misc'@'localhost';
GRANT ALL ON $LOG_DB.* TO 'misc'@'127.0.0.1';
SQL
mysql -uroot $MISC_DB < src/main/resources/db/misc-schema.sql
mysql -uroot $LOG_DB < src/main/resources/db/log-schema.sql
