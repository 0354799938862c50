#!/usr/bin/env bash
# Starts (start) or stops (stop) the stand-in servers: prosody for XMPP on 5222 and stubs/api/ApiServer.java on 8088.
cd "$(dirname "$0")" || exit 2
STUBS=$(pwd)
POINTER=/tmp/smsall-servers.current
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

stop() {
	[ -f "$POINTER" ] || return 0
	local dir pid
	dir=$(cat "$POINTER")
	for pid in $(cat "$dir"/*.pid.run 2>/dev/null); do kill "$pid" 2>/dev/null; done
	for _ in $(seq 50); do
		alive=0
		for pid in $(cat "$dir"/*.pid.run 2>/dev/null); do kill -0 "$pid" 2>/dev/null && alive=1; done
		[ $alive = 0 ] && break
		sleep 0.2
	done
	for pid in $(cat "$dir"/*.pid.run 2>/dev/null); do kill -9 "$pid" 2>/dev/null; done
	rm -rf "$dir" "$POINTER"
}

start() {
	stop
	for port in 5222 8088; do
		if answers $port; then echo "port $port is taken by another program (the system's prosody? systemctl stop prosody)" >&2; exit 1; fi
	done
	local dir
	dir=$(mktemp -d /tmp/smsall-servers.XXXXXX) || exit 1
	echo "$dir" > "$POINTER"
	mkdir -p "$dir/api" "$dir/certs"
	SMSALL_DATA="$dir" SMSALL_STUBS="$STUBS" setsid prosody --config "$STUBS/prosody/prosody.cfg.lua" -F \
		>"$dir/prosody.out" 2>&1 </dev/null &
	echo $! > "$dir/xmpp.pid.run"
	setsid java "$STUBS/api/ApiServer.java" 8088 "$STUBS" "$dir/api" >"$dir/api.out" 2>&1 </dev/null &
	echo $! > "$dir/api.pid.run"
	for _ in $(seq 600); do
		if answers 5222 && answers 8088; then echo "servers up (data in $dir)"; return 0; fi
		kill -0 "$(cat "$dir/xmpp.pid.run")" 2>/dev/null && kill -0 "$(cat "$dir/api.pid.run")" 2>/dev/null || break
		sleep 0.2
	done
	echo "the servers did not start:" >&2
	tail -n 20 "$dir/prosody.out" "$dir/prosody.log" "$dir/api.out" >&2 2>/dev/null
	stop
	exit 1
}

case "$1" in
	start) start ;;
	stop) stop ;;
	*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
