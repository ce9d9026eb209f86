#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it, creates the account of a
# properties file in the format of -c (default db.properties) and loads IndoorRouteBase.
set -eu
cd "$(dirname "$0")/.."
props=${1:-db.properties}
prop() { sed -n "s/^$1=//p" "$props"; }

if ! command -v mariadbd >/dev/null; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
mysqladmin ping >/dev/null 2>&1 || service mariadb start

mysql -e "CREATE USER IF NOT EXISTS '$(prop username)'@'localhost' IDENTIFIED BY '$(prop password)';
	GRANT ALL PRIVILEGES ON *.* TO '$(prop username)'@'localhost';"
mysql < src/main/resources/IndoorRouteBase.sql
