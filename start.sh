#!/usr/bin/env bash
# Starts the app: the stub server (stubs/server) on 127.0.0.1, then the real AppSetupActivity
# under Robolectric pointed at it (see src/test/java/com/callavia/android/LaunchApp.kt).
# Usage: ./start.sh [--fresh] [--no-server] [--link URL] [--extra key=value]... [--tap TEXT | --type TEXT]... [--port N] [--png FILE] [--qualifiers Q]
set -euo pipefail
cd "$(dirname "$0")"
port=8080 fresh=0 server=1 link="" extras="" taps="" qualifiers="" png="target/launch.png"
while [ $# -gt 0 ]; do
    case "$1" in
        --fresh) fresh=1 ;;
        --no-server) server=0 ;;
        --link) link="$2"; shift ;;
        --extra) extras="${extras:+$extras,}$2"; shift ;;
        --tap) taps="${taps:+$taps|}$2"; shift ;;
        --type) taps="${taps:+$taps|}type:$2"; shift ;;
        --port) port="$2"; shift ;;
        --png) png="$2"; shift ;;
        --qualifiers) qualifiers="$2"; shift ;;
        *) echo "unknown option $1" >&2; exit 2 ;;
    esac
    shift
done
[ "$fresh" = 1 ] && rm -rf target/app-state target/stub-state
if [ "$server" = 1 ]; then
    java -Dstub.state=target/stub-state stubs/server/StubServer.java "$port" stubs/server/data &
    pid=$!
    trap 'kill $pid 2>/dev/null' EXIT
    for _ in $(seq 1 50); do (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break; sleep 0.2; done
fi
mvn -q -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dlaunch.base="http://127.0.0.1:$port/" -Dlaunch.url="$link" -Dlaunch.extras="$extras" -Dlaunch.taps="$taps" \
    -Dlaunch.png="$png" -Dlaunch.qualifiers="$qualifiers" -Dlaunch.state=target/app-state
