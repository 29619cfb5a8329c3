#!/usr/bin/env bash
# Starts (start) or stops (stop) the MariaDB server that the database initialiser's tests use:
# loopback only, port 3306, database "dbinit", user "dbinit" with password "dbinit", i.e.
#   jdbc:mysql://127.0.0.1:3306/dbinit   (override with DBINIT_JDBC_URL / _USER / _PASSWORD in the tests)
set -euo pipefail
dir=${MARIADB_DIR:-/tmp/dbinit-mariadb}
sock=$dir/mysqld.sock
case "${1:-}" in
start)
  if ! command -v mariadbd >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server mariadb-client >/dev/null
  fi
  if [ ! -d "$dir/data/mysql" ]; then
    mkdir -p "$dir/data"
    mariadb-install-db --no-defaults --user=root --datadir="$dir/data" --auth-root-authentication-method=socket >/dev/null
  fi
  up() { mariadb --no-defaults --socket="$sock" -uroot -e 'select 1' >/dev/null 2>&1; }
  if ! up; then
    mariadbd --no-defaults --user=root --datadir="$dir/data" --socket="$sock" --port=3306 \
      --bind-address=127.0.0.1 --pid-file="$dir/mysqld.pid" --log-error="$dir/error.log" >/dev/null 2>&1 &
    for i in $(seq 60); do
      up && break
      [ "$i" = 60 ] && { cat "$dir/error.log"; exit 1; }
      sleep 1
    done
  fi
  mariadb --no-defaults --socket="$sock" -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS dbinit;
CREATE USER IF NOT EXISTS 'dbinit'@'127.0.0.1' IDENTIFIED BY 'dbinit';
CREATE USER IF NOT EXISTS 'dbinit'@'localhost' IDENTIFIED BY 'dbinit';
GRANT ALL ON dbinit.* TO 'dbinit'@'127.0.0.1';
GRANT ALL ON dbinit.* TO 'dbinit'@'localhost';
SQL
  echo "MariaDB up: jdbc:mysql://127.0.0.1:3306/dbinit user dbinit"
  ;;
stop)
  if [ -f "$dir/mysqld.pid" ]; then
    kill "$(cat "$dir/mysqld.pid")" 2>/dev/null || true
    for i in $(seq 30); do [ -f "$dir/mysqld.pid" ] || break; sleep 1; done
  fi
  ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
