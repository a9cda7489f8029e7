#!/bin/sh
# Starts the stand-in server (stubs/) in the background and waits until it answers.
# Build first: mvn -q -B -pl stubs -am package -DskipTests   (makes stubs/target/med-stubs.jar)
# Env: STUB_PORT (default 18090), STORAGE_ROOT (the app's storage.local.root; both default to
# ${java.io.tmpdir}/med-storage), STUB_JAR (default target/med-stubs.jar), STUB_CONFIG_FILE.
# Log and pid go next to the jar (stubs.log, stubs.pid).
cd "$(dirname "$0")" || exit 1
PORT="${STUB_PORT:-18090}"
JAR="${STUB_JAR:-target/med-stubs.jar}"
RUN_DIR="$(dirname "$JAR")"
if curl -s "http://127.0.0.1:$PORT/health" >/dev/null 2>&1; then
  echo "stub server already answers on $PORT"; exit 0
fi
STUB_PORT="$PORT" nohup java -jar "$JAR" > "$RUN_DIR/stubs.log" 2>&1 &
echo $! > "$RUN_DIR/stubs.pid"
i=0
while [ $i -lt 60 ]; do
  if curl -s "http://127.0.0.1:$PORT/health" >/dev/null 2>&1; then
    echo "stub server up on 127.0.0.1:$PORT (pid $(cat "$RUN_DIR/stubs.pid"))"; exit 0
  fi
  i=$((i+1)); sleep 1
done
echo "stub server did not answer; see $RUN_DIR/stubs.log" >&2
exit 1
