#!/usr/bin/env bash
# Starts the app's backend on this machine: PostgreSQL, then Parse Server on
# http://localhost:1337/parse (config.json). Installs what is missing first.
set -eu
cd "$(dirname "$0")"
health=http://localhost:1337/parse/health

if curl -sf "$health" >/dev/null; then echo "parse-server already running"; exit 0; fi

if ! command -v pg_ctlcluster >/dev/null; then
  apt-get update -qq && apt-get install -y -qq postgresql
fi
service postgresql start

sql() { su postgres -c "psql -qtA -v role=quadador -v pw=quadador" ; }
if [ "$(echo "SELECT 1 FROM pg_roles WHERE rolname = :'role';" | sql)" != 1 ]; then
  echo "CREATE ROLE quadador LOGIN PASSWORD :'pw';" | sql
fi
if [ "$(echo "SELECT 1 FROM pg_database WHERE datname = :'role';" | sql)" != 1 ]; then
  su postgres -c "createdb -O quadador quadador"
fi

[ -x node_modules/.bin/parse-server ] || npm ci --no-audit --no-fund
nohup node_modules/.bin/parse-server config.json > parse-server.log 2>&1 &

for _ in $(seq 1 60); do
  if curl -sf "$health" >/dev/null; then echo "parse-server is up"; exit 0; fi
  sleep 1
done
echo "parse-server did not start:"; tail -50 parse-server.log; exit 1
