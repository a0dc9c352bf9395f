#!/usr/bin/env bash
# Builds the service and runs its tests, first starting the stand-ins (stubs/) when they are not up.
set -e
cd "$(dirname "$0")"
up() { (exec 3<>/dev/tcp/127.0.0.1/"$1") 2>/dev/null; }
if ! up 8089; then
    setsid mvn -B -q -f stubs/pom.xml compile exec:exec@stubs > stubs/stubs.log 2>&1 &
    stubs=$!
    trap 'kill -- -$stubs' EXIT
    for i in $(seq 120); do up 8089 && break; sleep 1; done
fi
mvn -B test
