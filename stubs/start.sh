#!/usr/bin/env bash
# The start: the stand-in platform server, then the phone stand-in (stubs/test/stubs/Phone.java) that
# launches KXQP as the home screen does and the game center as its shortcut does, under Robolectric.
set -eu
cd "$(dirname "$0")/.."
port=${1:-18080}
mkdir -p target/server-files
java stubs/test/stubs/PlatformServer.java "$port" target/server-files &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 3
KXQP_SERVER_PORT=$port mvn -B -q test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
  -Dsurefire.redirectTestOutputToFile=false 2>&1 | grep -v '^\[\|^$' || true
ls target/kxqp.png target/gamecenter.png
