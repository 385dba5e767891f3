#!/usr/bin/env bash
# Starts the stand-in for the Ganos raster database functions: installs PostGIS for Debian's
# PostgreSQL 15 when it is missing, starts the cluster, makes the role and a fresh database from
# PGUSER/PGPASSWORD/PGDATABASE, and loads PostGIS and ganos.sql into it. Run it as root.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
PGPORT=${PGPORT:-5432} PGDATABASE=${PGDATABASE:-ganos} PGUSER=${PGUSER:-ganos} PGPASSWORD=${PGPASSWORD:-ganos}
if [ ! -f /usr/share/postgresql/15/extension/postgis.control ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql-15-postgis-3 >/dev/null
fi
pg_lsclusters -h | grep -q '^15 main ' || pg_createcluster 15 main >/dev/null
pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
psql_postgres() { runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -p "$PGPORT" "$@"; }
psql_postgres -v db="$PGDATABASE" -v user="$PGUSER" -v password="$PGPASSWORD" <<'SQL'
DROP DATABASE IF EXISTS :"db";
DROP ROLE IF EXISTS :"user";
CREATE ROLE :"user" LOGIN PASSWORD :'password';
CREATE DATABASE :"db" OWNER :"user";
SQL
psql_postgres -d "$PGDATABASE" -c 'CREATE EXTENSION postgis' -f "$here/ganos.sql"
echo "Ganos stand-in ready: postgresql://$PGUSER@${PGHOST:-localhost}:$PGPORT/$PGDATABASE"
