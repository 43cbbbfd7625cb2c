#!/bin/bash
# Stops the prosody started by start.sh with the same data dir (default <project>/target/xmpp).
here=$(cd "$(dirname "$0")" && pwd)
data=${1:-$here/../../target/xmpp}
pid=$(cat "$data/prosody.pid" 2>/dev/null)
[ -n "$pid" ] && kill "$pid" 2>/dev/null || exit 0
for i in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || exit 0; sleep 0.2; done
kill -9 "$pid" 2>/dev/null
exit 0
