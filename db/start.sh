#!/usr/bin/env bash
# Installs MariaDB from Debian's packages where it is missing, starts it, and makes the
# audit database with its user (audit/audit on localhost) and the tables of schema.sql.
# Safe to run twice; reads no standard input.
set -eu
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null 2>&1; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq </dev/null
  apt-get install -y -qq mariadb-server </dev/null >/dev/null
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  service mariadb start </dev/null >/dev/null || service mysql start </dev/null >/dev/null
fi
for i in $(seq 1 30); do
  mariadb-admin ping --silent >/dev/null 2>&1 && break
  sleep 1
done
mariadb -uroot </dev/null <<'SQL'
CREATE DATABASE IF NOT EXISTS audit DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'audit'@'localhost' IDENTIFIED BY 'audit';
GRANT ALL ON audit.* TO 'audit'@'localhost';
SQL
mariadb -uroot audit <schema.sql
echo "MariaDB ready: database audit"
