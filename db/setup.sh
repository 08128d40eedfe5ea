#!/usr/bin/env bash
# Creates the databases and the user of application.properties on the local MariaDB (as root
# through its socket) and loads the schema into fresh databases.
set -euo pipefail
cd "$(dirname "$0")/.."
mysql -uroot <<'SQL'
DROP DATABASE IF EXISTS misc;
CREATE DATABASE misc DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'misc'@'localhost' IDENTIFIED BY 'misc';
CREATE USER IF NOT EXISTS 'misc'@'127.0.0.1' IDENTIFIED BY 'misc';
GRANT ALL ON misc.* TO 'misc'@'localhost';
GRANT ALL ON misc.* TO 'misc'@'127.0.0.1';
SQL
mysql -uroot misc < src/main/resources/db/misc-schema.sql
