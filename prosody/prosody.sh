#!/usr/bin/env bash
# Starts or stops the project's Prosody on 127.0.0.1 (5222 plain, 5223 SSL with a self-signed
# certificate made here) and registers the test users alice, bob and carol (password "secret").
#   prosody/prosody.sh start | stop | status
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=${PROSODY_RUN:-$here/../target/prosody}
cfg=$run/prosody.cfg.lua

running() { [ -f "$run/server.pid" ] && kill -0 "$(cat "$run/server.pid")" 2>/dev/null; }

case "${1:-start}" in
start)
  if running; then echo "prosody already running"; exit 0; fi
  command -v prosody >/dev/null || { echo "prosody is not installed: apt-get install prosody" >&2; exit 1; }
  rm -rf "$run/data"; mkdir -p "$run/data" "$run/ssl"
  run=$(cd "$run" && pwd); cfg=$run/prosody.cfg.lua
  sed "s|@RUN@|$run|g" "$here/prosody.cfg.lua" > "$cfg"
  cp "$here/groups.txt" "$run/groups.txt"
  if [ ! -f "$run/ssl/localhost.crt" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
      -keyout "$run/ssl/localhost.key" -out "$run/ssl/localhost.crt" 2>/dev/null
  fi
  for u in alice bob carol; do prosodyctl --config "$cfg" register "$u" localhost secret >/dev/null; done
  nohup prosody -F --config "$cfg" >"$run/stdout.log" 2>&1 &
  echo $! > "$run/server.pid"
  for _ in $(seq 1 50); do
    if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/5223) 2>/dev/null; then
      echo "prosody running on 127.0.0.1:5222 and :5223"; exit 0
    fi
    sleep 0.2
  done
  echo "prosody did not start:" >&2; cat "$run/stdout.log" "$run/prosody.log" >&2 || true; exit 1
  ;;
stop)
  if running; then kill "$(cat "$run/server.pid")"; for _ in $(seq 1 50); do running || break; sleep 0.1; done; fi
  echo "prosody stopped"
  ;;
status)
  if running; then echo "prosody running"; else echo "prosody not running"; exit 1; fi
  ;;
esac
