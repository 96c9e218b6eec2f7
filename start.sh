#!/usr/bin/env bash
# The start: builds the app, runs the replacement server and launches the app in its host
# (Robolectric), printing each screen and writing target/start/*.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile
mvn -B surefire:test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false | grep -v '^\[\|^$' || true
ls target/start
