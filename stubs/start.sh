#!/usr/bin/env bash
# Starts the app against the two stand-ins: stubs/api.py (the account API) and stubs/helper.py (the
# tunnel helper), each on a free loopback port, then the window; the stand-ins stop when it closes.
# The app keeps its data in $DALLETOR_DATA (default ~/.dalletor-try), the API stand-in its accounts too.
set -euo pipefail
cd "$(dirname "$0")/.."
data=${DALLETOR_DATA:-$HOME/.dalletor-try}
mkdir -p "$data"
mvn -q -B -DskipTests compile dependency:build-classpath
ports=$(mktemp -d)
python3 stubs/api.py 0 "$data/api-state.json" > "$ports/api" & api=$!
python3 stubs/helper.py > "$ports/helper" & helper=$!
trap 'kill $api $helper 2>/dev/null; rm -rf "$ports"' EXIT
until [ -s "$ports/api" ] && [ -s "$ports/helper" ]; do sleep 0.1; done
read -r api_port < "$ports/api"
read -r helper_port probe_port < "$ports/helper"
echo "account API stand-in: pid $api, port $api_port; tunnel helper stand-in: pid $helper, ports $helper_port (control) $probe_port (probe)"
java -Ddalletor.api="http://127.0.0.1:$api_port" -Ddalletor.mirrors= \
     -Ddalletor.helper="127.0.0.1:$helper_port" -Ddalletor.probes="http://127.0.0.1:$probe_port/generate_204" \
     -Ddalletor.data="$data" -cp "target/classes:$(cat target/classpath.txt)" com.dalletor.app.ui.MainKt
