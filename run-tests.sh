#!/usr/bin/env bash
# Builds and runs every test against a throwaway PostgreSQL server (for the Mapping algorithm):
# a fresh data directory, on loopback and a free port, stopped and removed at the end.
set -euo pipefail
cd "$(dirname "$0")"

PG_BIN=$(dirname "$(command -v pg_ctl || ls /usr/lib/postgresql/*/bin/pg_ctl | sort -V | tail -n 1)")
DATA=$(mktemp -d)
AS=()
if [ "$(id -u)" = 0 ]; then
    # the server refuses to run as root
    chown postgres "$DATA"
    AS=(runuser -u postgres --)
fi
PORT=
for p in $(seq 15432 15999); do
    if ! (exec 3<>"/dev/tcp/127.0.0.1/$p") 2>/dev/null; then PORT=$p; break; fi
done
[ -n "$PORT" ] || { echo "no free port for PostgreSQL" >&2; exit 1; }

"${AS[@]}" "$PG_BIN/initdb" -D "$DATA" -U postgres --auth=trust -E UTF8 >/dev/null
trap '"${AS[@]}" "$PG_BIN/pg_ctl" -D "$DATA" -m immediate stop >/dev/null 2>&1 || true; rm -rf "$DATA"' EXIT
"${AS[@]}" "$PG_BIN/pg_ctl" -D "$DATA" -l "$DATA/server.log" -w \
    -o "-p $PORT -c listen_addresses=127.0.0.1 -c unix_socket_directories=''" start >/dev/null

mvn -B verify "-Dmapping.url=jdbc:postgresql://127.0.0.1:$PORT/postgres?user=postgres" "$@"
