#!/bin/bash
# Starts the Linx stand-in XMPP server (Debian prosody) on 127.0.0.1:5222, domain chat.example,
# MUC conference.chat.example. Usage: start.sh [data dir] (default <project>/target/xmpp).
# Idempotent; returns once the port answers. Stop with stop.sh [data dir].
here=$(cd "$(dirname "$0")" && pwd)
data=${1:-$here/../../target/xmpp}
mkdir -p "$data/certs" && data=$(cd "$data" && pwd)
export LINX_XMPP_DATA="$data" LINX_XMPP_MODULES="$here"
pid=$(cat "$data/prosody.pid" 2>/dev/null)
if [ -z "$pid" ] || ! kill -0 "$pid" 2>/dev/null; then
	prosody --config "$here/prosody.cfg.lua" -D || exit 1
fi
for i in $(seq 1 100); do
	if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then echo "prosody up on 127.0.0.1:5222 (data $data)"; exit 0; fi
	sleep 0.2
done
echo "prosody did not open 127.0.0.1:5222; see $data/prosody.log and $data/prosody.err" >&2
exit 1
