#!/bin/bash
# Makes the database the plug-in and its tests run against: installs PostgreSQL 15 with PostGIS 3
# (and Xvfb for the windows) where missing, starts the cluster, creates role and database
# adempiere anew (the password from stubs/resources/launcher.properties), adds PostGIS with its
# legacy function names, and loads the host's schema (stubs/sql) and the plug-in's (src/main/sql).
set -euo pipefail
cd "$(dirname "$0")"
setting() { sed -n "s/^$1=//p" stubs/resources/launcher.properties; }

need=""
dpkg -s postgresql-15-postgis-3 >/dev/null 2>&1 || need="$need postgresql-15 postgresql-15-postgis-3"
command -v xvfb-run >/dev/null || need="$need xvfb xauth"
if [ -n "$need" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q $need
fi
pg_lsclusters -h | grep -q '^15 *main' || pg_createcluster 15 main
pg_ctlcluster 15 main start 2>/dev/null || pg_ctlcluster 15 main status >/dev/null

user=$(setting db.user); db=$(setting db.name); pass=$(setting db.password)
su postgres -c "psql -q -v ON_ERROR_STOP=1" <<SQL
DROP DATABASE IF EXISTS "$db" WITH (FORCE);
DROP ROLE IF EXISTS "$user";
CREATE ROLE "$user" LOGIN PASSWORD '$pass';
CREATE DATABASE "$db" OWNER "$user";
\\connect "$db"
CREATE EXTENSION postgis;
\\i /usr/share/postgresql/15/contrib/postgis-3.3/legacy.sql
ALTER ROLE "$user" SET search_path = adempiere, public;
SQL
run() { PGPASSWORD="$pass" psql -q -v ON_ERROR_STOP=1 -h localhost -U "$user" -d "$db" "$@" >/dev/null; }
run -c "CREATE SCHEMA adempiere;"
for f in stubs/sql/*.sql src/main/sql/*.sql; do
  [ -e "$f" ] && run -f "$f"
done
echo "database $db ready"
