#!/usr/bin/env bash
# Makes PostgreSQL ready on loopback for the tests and the example: installs Debian's server when
# it is missing, starts its cluster and creates the login role and database 'backend' when they
# are absent. Runs as root, and again on a server that is already up.
set -eu
if ! command -v pg_lsclusters >/dev/null || [ -z "$(pg_lsclusters -h)" ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
read -r version cluster _ < <(pg_lsclusters -h | head -n 1)
pg_ctlcluster "$version" "$cluster" start || pg_ctlcluster "$version" "$cluster" status
sql() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtAc "$1"; }
[ -n "$(sql "select 1 from pg_roles where rolname = 'backend'")" ] ||
	sql "create role backend login password 'backend'"
[ -n "$(sql "select 1 from pg_database where datname = 'backend'")" ] ||
	sql "create database backend owner backend"
