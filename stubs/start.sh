#!/usr/bin/env bash
# The start command: builds the app, starts the stand-ins and launches MainActivity in Robolectric
# as a launcher does, then plays the page's part with the lines of a page script (by default
# stubs/page-script.txt): a line "onWebReady" calls callHandler("onWebReady"), any other line is a
# JSON message given as callHandler's second argument. The host is
# src/test/kotlin/com/belnovo/truckmanager/PageLauncher.kt.
set -euo pipefail
script=$(realpath "${1:-$(dirname "$0")/page-script.txt}")
cd "$(dirname "$0")/.."
exec mvn -B -ntp -q test -Dtest=PageLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dpage.script="$script"
