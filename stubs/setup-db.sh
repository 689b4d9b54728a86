#!/bin/bash
# Stands in for the workflow platform's installer: creates the databases and applies the schemas.
# Creates plusworkflow and movex on 127.0.0.1:5432 (user postgres) when missing, then applies, in order,
# platform.sql, archive.sql, workflow.sql, plusefaktura.sql, client.sql to plusworkflow and movex.sql to movex.
# All SQL files are idempotent; a file not present is skipped.
set -euo pipefail
cd "$(dirname "$0")/.."
export PGOPTIONS="-c client_min_messages=warning"
PSQL=(psql -h "${PGHOST:-127.0.0.1}" -p "${PGPORT:-5432}" -U "${PGUSER:-postgres}" -v ON_ERROR_STOP=1 -q)

for db in plusworkflow movex; do
    if [ -z "$("${PSQL[@]}" -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname = '$db'")" ]; then
        echo "Creating database $db"
        "${PSQL[@]}" -d postgres -c "CREATE DATABASE $db"
    fi
done

apply() {
    local db=$1 file=$2
    if [ -f "$file" ]; then
        echo "Applying $file to $db"
        "${PSQL[@]}" -d "$db" -f "$file"
    else
        echo "Skipping $file (not present)"
    fi
}

apply plusworkflow stubs/src/main/resources/sql/platform.sql
apply plusworkflow stubs/src/main/resources/sql/archive.sql
apply plusworkflow stubs/src/main/resources/sql/workflow.sql
apply plusworkflow src/main/resources/sql/plusefaktura.sql
apply plusworkflow src/main/resources/sql/client.sql
apply movex stubs/src/main/resources/sql/movex.sql
