#!/bin/bash
# Installs Debian's Globus hosts for the grid jobs: GridFTP server, GRAM2 gatekeeper with the fork job
# manager, and grid-proxy-init (for make-credentials.sh). Needs root (or sudo).
set -euo pipefail
SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
$SUDO apt-get update -qq
DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq --no-install-recommends \
  openssl globus-proxy-utils globus-gridftp-server-progs globus-gatekeeper globus-gram-job-manager \
  globus-gram-job-manager-fork globus-gram-job-manager-fork-setup-poll >/dev/null
