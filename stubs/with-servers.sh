#!/usr/bin/env bash
# Runs a command with the XMPP server and the API stand-in started, and stops them after it.
cd "$(dirname "$0")/.." || exit 2
bash stubs/servers.sh start || exit 2
"$@"
status=$?
bash stubs/servers.sh stop
exit $status
