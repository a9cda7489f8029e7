#!/bin/bash
# One entry for this project.
#   ./run.sh test    installs and starts PostgreSQL if needed, creates the databases, builds everything,
#                    starts the stand-ins (stubs/) and runs the tests; it starts from empty databases
#   ./run.sh start   the same set-up, then starts the service in the foreground (port 8080)
set -euo pipefail
cd "$(dirname "$0")"

fresh_db() {
    for db in medtask medbiz; do
        su postgres -c "psql -qc 'DROP DATABASE IF EXISTS $db WITH (FORCE)'"
    done
}

ensure_db() {
    if ! command -v pg_lsclusters >/dev/null 2>&1; then
        apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
    fi
    if ! pg_lsclusters -h | grep -q online; then
        pg_ctlcluster "$(pg_lsclusters -h | awk 'NR==1{print $1}')" main start
    fi
    su postgres -c "psql -qtc \"SELECT 1 FROM pg_roles WHERE rolname='medtask'\"" | grep -q 1 \
        || su postgres -c "psql -qc \"CREATE ROLE medtask LOGIN SUPERUSER PASSWORD 'medtask'\""
    for db in medtask medbiz; do
        su postgres -c "psql -qtc \"SELECT 1 FROM pg_database WHERE datname='$db'\"" | grep -q 1 \
            || su postgres -c "createdb -O medtask $db"
    done
}

build() {
    mvn -B -q install -DskipTests
    bash stubs/native/build.sh
}

ensure_db
if [ "${1:-}" = test ]; then fresh_db; ensure_db; fi
build
bash stubs/start.sh
case "${1:-}" in
    test)  mvn -B -pl 001_com test ;;
    start) exec java -jar 001_com/target/med-task-1.0.0.jar ;;
    *)     echo "usage: $0 test|start" >&2; exit 2 ;;
esac
