#!/bin/bash
# For CheckGridResourcesMain as it is: its six host names resolve to this machine (loopback) through
# /etc/hosts, and its test directories exist. Needs root (or sudo); run once.
set -euo pipefail
SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
H="127.0.0.1 node1.grid.example node2.grid.example node3.grid.example node4.grid.example node5.grid.example node6.grid.example"
grep -qF "$H" /etc/hosts || echo "$H" | $SUDO tee -a /etc/hosts >/dev/null
$SUDO mkdir -p /home/gridtest /home/griduser
$SUDO chown "$(id -un)" /home/gridtest /home/griduser
