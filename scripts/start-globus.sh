#!/bin/bash
# Starts the grid hosts on loopback with the credentials of make-credentials.sh (same GRID_DIR):
#   GridFTP server (globus-gridftp-server) on 127.0.0.1:2811,
#   GRAM2 gatekeeper (globus-gatekeeper) on 127.0.0.1:2119 with the fork job manager.
# jglobus 2.1.0 speaks TLSv1 only: the servers accept it by these host settings; the Java side re-enables
# TLSv1 with -Djava.security.properties=scripts/java-tls10.security (see README, "Grid hosts").
# PIDs go to GRID_DIR/run, logs to GRID_DIR/logs; stop-globus.sh stops them.
set -euo pipefail
S=$(cd "$(dirname "$0")" && pwd)
G=$(cd "${1:-${LORMEDEX_GRID:-$HOME/.lormedex/grid}}" && pwd)
mkdir -p "$G"/{run,logs,home} "$G"/gram/{grid-services,state,audit,jobdir}
export GLOBUS_GSSAPI_MIN_TLS_PROTOCOL=TLS1_VERSION_DEPRECATED GLOBUS_GSSAPI_CIPHERS='DEFAULT:@SECLEVEL=0'
export X509_CERT_DIR=$G/certificates GRIDMAP=$G/grid-mapfile GLOBUS_HOSTNAME=localhost
unset X509_USER_PROXY
X509_USER_CERT=$G/host/hostcert.pem X509_USER_KEY=$G/host/hostkey.pem setsid globus-gridftp-server -c /dev/null \
  -p 2811 -control-interface 127.0.0.1 -data-interface 127.0.0.1 -hostname localhost -allow-root \
  -home-dir "$G/home" -port-range 50000,50100 -l "$G/logs/gridftp.log" -disable-usage-stats \
  > "$G/logs/gridftp.out" 2>&1 < /dev/null &
echo $! > "$G/run/gridftp.pid"
J=$G/gram
cat > "$J/jobmanager.conf" <<C
-home /usr
-type fork
-globus-gatekeeper-host localhost
-globus-gatekeeper-port 2119
-globus-gatekeeper-subject "$(openssl x509 -in "$G/host/hostcert.pem" -noout -subject -nameopt compat)"
-globus-host-cputype $(uname -m)
-globus-host-manufacturer pc
-globus-host-osname $(uname -s)
-globus-host-osversion $(uname -r)
-globus-toolkit-version 6.2
-state-file-dir $J/state
-globus-job-dir $J/jobdir
-x509-cert-dir $X509_CERT_DIR
-log-pattern $G/logs/gram_\$(LOGNAME).log
-audit-directory $J/audit
C
for s in jobmanager jobmanager-fork; do
  echo "stderr_log,local_cred - /usr/sbin/globus-job-manager globus-job-manager -conf $J/jobmanager.conf" > "$J/grid-services/$s"
done
cat > "$J/gatekeeper.conf" <<C
-port 2119
-gridmap $GRIDMAP
-home /usr
-e /usr/sbin
-logfile $G/logs/gatekeeper.log
-grid_services $J/grid-services
-x509_cert_dir $X509_CERT_DIR
-x509_user_cert $G/host/hostcert.pem
-x509_user_key $G/host/hostkey.pem
-pidfile $G/run/gatekeeper.pid
C
GLOBUS_TCP_PORT_RANGE=50200,50300 globus-gatekeeper -conf "$J/gatekeeper.conf" > "$G/logs/gatekeeper.out" 2>&1 < /dev/null
for p in 2811 2119; do
  for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/$p) 2>/dev/null && break; sleep 0.2; done
  (exec 3<>/dev/tcp/127.0.0.1/$p) 2>/dev/null || { echo "nothing listens on 127.0.0.1:$p; see $G/logs" >&2; exit 1; }
done
echo "GridFTP on 127.0.0.1:2811, GRAM2 gatekeeper on 127.0.0.1:2119 (logs in $G/logs)"
