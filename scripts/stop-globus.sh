#!/bin/bash
# Stops what start-globus.sh started (same GRID_DIR), by the recorded PIDs: the GridFTP server, the
# gatekeeper and the job managers it spawned (they write GRID_DIR/gram/jobdir/.../*.pid).
G=${1:-${LORMEDEX_GRID:-$HOME/.lormedex/grid}}
for f in "$G/run/gridftp.pid" "$G/run/gatekeeper.pid" $(find "$G/gram/jobdir" -name '*.pid' 2>/dev/null); do
  pid=$(cat "$f" 2>/dev/null) && [ -n "$pid" ] && kill "$pid" 2>/dev/null && echo "stopped $(basename "$f" .pid) ($pid)"
  rm -f "$f"
done
exit 0
