#!/usr/bin/env bash
# Installs PostgreSQL where it is missing, starts it on this machine and creates the belvarex
# database, its user and the tables that the bootstrap reads.
set -e
cd "$(dirname "$0")/.."
if ! command -v pg_ctlcluster >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$ver *main" || pg_createcluster "$ver" main >/dev/null
pg_ctlcluster "$ver" main start 2>/dev/null || true
for i in $(seq 1 30); do pg_isready -q -h localhost && break; sleep 1; done
su postgres -c "psql -tAc \"select 1 from pg_roles where rolname='belvarex'\"" | grep -q 1 \
  || su postgres -c "psql -q -c \"create role belvarex login password 'belvarex'\""
su postgres -c "psql -tAc \"select 1 from pg_database where datname='belvarex'\"" | grep -q 1 \
  || su postgres -c "createdb -O belvarex belvarex"
PGPASSWORD=belvarex psql -q -h localhost -U belvarex -d belvarex -f src/main/resources/sql/bootstrap-postgres.sql
PGPASSWORD=belvarex psql -q -h localhost -U belvarex -d belvarex -f src/main/resources/sql/storage-postgres.sql
PGPASSWORD=belvarex psql -q -h localhost -U belvarex -d belvarex -f stubs/src/main/resources/sql/pljava-sqlj.sql
