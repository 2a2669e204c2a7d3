#!/bin/bash
# Stand-in for the app's servers, which can't be had: stops what stubs/start-servers.sh started
# (the backend replacement and prosody), by the pid files under $GOUTONG_DATA_DIR
# (default /tmp/goutong-servers). With --wipe it then deletes that folder (all users and data).
DATA=${GOUTONG_DATA_DIR:-/tmp/goutong-servers}

stop() {
	local pid
	pid=$(cat "$1" 2>/dev/null) || return 0
	if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then
		kill "$pid"
		for i in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
		kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
	fi
	rm -f "$1"
}

stop "$DATA/backend.pid"
stop "$DATA/prosody/prosody.pid"
[ "$1" = "--wipe" ] && rm -rf "$DATA"
echo "servers stopped"
