#!/usr/bin/env bash
# Starts the stand-in ad server from stubs/ on loopback, runs the example app under Robolectric
# with the given settings (-Dexample.NAME=VALUE, see ExampleApp.kt), then stops the server. The
# server takes any app key (","), PLACEMENTS as its inventory and AUDIO_ONLY's ads without image.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8089}
placements=${PLACEMENTS:-abc,icon,banner,rew}
audio_only=${AUDIO_ONLY:-}
mvn -q -B -Pexample test-compile
mvn -q -B exec:java -Dexec.mainClass=io.oblatec.stubs.server.StandInServerKt -Dexec.args="$port $placements , $audio_only" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 100); do (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
mvn -q -B -Pexample surefire:test -Dexample.server="http://127.0.0.1:$port/" "$@"
