#!/usr/bin/env bash
# Starts the server stand-in and the app under Robolectric (see README). Optional: an activation code to type.
set -euo pipefail
cd "$(dirname "$0")"
node stubs/server.js & trap 'kill $!' EXIT
sleep 1
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false ${1:+-Dcode=$1}
