#!/bin/bash
# Stand-in for the app's servers, which can't be had: starts the XMPP server (Debian's prosody with
# stubs/prosody/prosody.cfg.lua) and the backend replacement (stubs/backend) in the background on
# this machine, and waits until ports 5222 and the backend's port (default 8180) accept.
# Idempotent: a server whose port already listens is left alone.
# Usage: stubs/start-servers.sh [backend-port]   ($GOUTONG_XMPP_PORT moves the XMPP port from 5222)
# Data, logs and pid files: $GOUTONG_DATA_DIR (default /tmp/goutong-servers); the backend's
# output (with the SMS codes it "sends") is in $GOUTONG_DATA_DIR/backend.log.
ROOT=$(cd "$(dirname "$0")/.." && pwd)
export GOUTONG_DATA_DIR=${GOUTONG_DATA_DIR:-/tmp/goutong-servers}
DATA=$GOUTONG_DATA_DIR
PORT=${1:-8180}
XPORT=${GOUTONG_XMPP_PORT:-5222}
mkdir -p "$DATA/prosody" "$DATA/backend"

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if listening "$XPORT" && ! kill -0 "$(cat "$DATA/prosody/prosody.pid" 2>/dev/null)" 2>/dev/null; then
	echo "warning: port $XPORT is held by an XMPP server that this script did not start; the backend" \
		"needs one with in-band registration and legacy auth (stubs/prosody/prosody.cfg.lua)" >&2
fi
if ! listening "$XPORT"; then
	# Users' XMPP passwords live in the backend's state: without that state, start both afresh.
	[ -f "$DATA/backend/state.json" ] || rm -rf "$DATA/prosody/data"
	mkdir -p "$DATA/prosody/data" "$DATA/prosody/certs"
	command -v prosody >/dev/null || { echo "prosody is not installed (apt-get install prosody)" >&2; exit 1; }
	prosody -D --config "$ROOT/stubs/prosody/prosody.cfg.lua" || exit 1
fi
for i in $(seq 1 60); do listening "$XPORT" && break; sleep 0.5; done
listening "$XPORT" || { echo "prosody did not start; see $DATA/prosody/prosody.err" >&2; exit 1; }

if ! listening "$PORT"; then
	nohup mvn -q -f "$ROOT/stubs/backend/pom.xml" compile exec:java -Dexec.args="$PORT" \
		>"$DATA/backend.log" 2>&1 </dev/null &
	echo $! >"$DATA/backend.pid"
fi
for i in $(seq 1 240); do listening "$PORT" && break; sleep 0.5; done
listening "$PORT" || { echo "the backend did not start; see $DATA/backend.log" >&2; exit 1; }
echo "servers up: XMPP localhost:$XPORT (and 5333), backend http://127.0.0.1:$PORT/"
