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
# The engine's tables (pr4_base, ...): the install DDL that the schema generator makes from the
# shipped schema XML (src/main/resources/schema/belvarex-master.xml), run through the launcher on
# the built classes (mvn package first); each statement runs once, when its table or index is not
# there yet, so the tables made above stay as they are.
if [ -d target/classes ]; then
  ddl=$(mktemp -d)
  bin/belvarex com.lanritec.belvarex.data.ddl.SchemaGenerator -a install -d postgres -o "$ddl/out" -s public >/dev/null 2>&1
  for f in "$ddl"/out/install/statements/postgres*.sql; do
    name=$(grep -oiE '^CREATE (UNIQUE )?(TABLE|INDEX) [a-z0-9_.]+' "$f" | awk '{print $NF}')
    case "$name" in *.*) ;; *) name="public.$name" ;; esac
    PGPASSWORD=belvarex psql -tA -h localhost -U belvarex -d belvarex -c "select to_regclass('$name')" | grep -q . \
      || PGPASSWORD=belvarex psql -q -h localhost -U belvarex -d belvarex -f "$f"
  done
  rm -rf "$ddl"
else
  echo "setup-db: no target/classes yet; run mvn package, then bin/setup-db.sh again for the engine's tables" >&2
fi
# The rows of the rule base that the engine's start reads (class definitions, system settings, the
# node's own entries), into the engine's tables made above; each row is replaced when it is there.
if PGPASSWORD=belvarex psql -tA -h localhost -U belvarex -d belvarex -c "select to_regclass('public.pr4_base')" | grep -q .; then
  PGPASSWORD=belvarex psql -q -v ON_ERROR_STOP=1 -h localhost -U belvarex -d belvarex -f src/main/resources/sql/rulebase-postgres.sql
  # What the engine concluded from earlier rows (property conclusions, System-CachedConclusion) is
  # made again at its next start, so that the rows loaded here count.
  PGPASSWORD=belvarex psql -q -h localhost -U belvarex -d belvarex -c "delete from pr4_base where pxobjclass = 'System-CachedConclusion'"
fi
