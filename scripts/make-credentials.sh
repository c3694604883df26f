#!/bin/bash
# Makes what a grid user holds and what the servers trust, all at run time (no key is committed):
#   GRID_DIR (argument, or $LORMEDEX_GRID, default ~/.lormedex/grid):
#     ca/ca.pem ca/ca.key           test CA
#     host/hostcert.pem hostkey.pem host certificate for localhost (SAN DNS:localhost,IP:127.0.0.1)
#     user/usercert.pem userkey.pem user certificate and key (PKCS#1, as jglobus 2.1.0 reads it)
#     user/proxy.pem                RFC 3820 proxy (grid-proxy-init -rfc), key rewritten as PKCS#1
#     certificates/                 trusted CA dir: <hash>.0 and <hash>.signing_policy
#     grid-mapfile                  user DN -> this account
#     cog.properties                points jglobus at the above (-Dorg.globus.config.file=...)
#   CONFIG_DIR ($LORMEDEX_CONFIG, default ~/.lormedex): client.ts (JKS truststore, password changeit,
#     holding the CA, read by GenericProxy) and ca.pem (ServerConfig.xml's trustedCAfile).
set -euo pipefail
G=$(mkdir -p "${1:-${LORMEDEX_GRID:-$HOME/.lormedex/grid}}" && cd "${1:-${LORMEDEX_GRID:-$HOME/.lormedex/grid}}" && pwd)
C=${LORMEDEX_CONFIG:-$HOME/.lormedex}
CA_DN="/O=Grid/OU=Lormedex/CN=Lormedex Test CA"
HOST_DN="/O=Grid/OU=Lormedex/CN=localhost"
USER_DN="/O=Grid/OU=Lormedex/CN=Test User"
rm -rf "$G"/{ca,certificates,host,user}; mkdir -p "$G"/{ca,certificates,host,user} "$C"
cd "$G"
cat > ca/ext.cnf <<'X'
[ca_ext]
basicConstraints=critical,CA:TRUE
keyUsage=critical,keyCertSign,cRLSign
subjectKeyIdentifier=hash
[host_ext]
basicConstraints=critical,CA:FALSE
keyUsage=critical,digitalSignature,keyEncipherment
extendedKeyUsage=serverAuth,clientAuth
subjectAltName=DNS:localhost,IP:127.0.0.1
subjectKeyIdentifier=hash
authorityKeyIdentifier=keyid
[user_ext]
basicConstraints=critical,CA:FALSE
keyUsage=critical,digitalSignature,keyEncipherment,dataEncipherment
extendedKeyUsage=clientAuth
subjectKeyIdentifier=hash
authorityKeyIdentifier=keyid
X
openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -subj "$CA_DN" -keyout ca/ca.key -out ca/ca.pem \
  -extensions ca_ext -config <(cat /etc/ssl/openssl.cnf ca/ext.cnf) 2>/dev/null
for who in host user; do
  dn=$HOST_DN; [ $who = user ] && dn=$USER_DN
  openssl req -newkey rsa:2048 -nodes -sha256 -subj "$dn" -keyout $who/${who}key.pem -out $who/$who.csr 2>/dev/null
  openssl x509 -req -in $who/$who.csr -CA ca/ca.pem -CAkey ca/ca.key -CAcreateserial -sha256 -days 365 \
    -extfile ca/ext.cnf -extensions ${who}_ext -out $who/${who}cert.pem 2>/dev/null
  openssl rsa -in $who/${who}key.pem -traditional -out $who/${who}key.pem 2>/dev/null
  chmod 600 $who/${who}key.pem
done
for h in $(openssl x509 -in ca/ca.pem -noout -subject_hash) $(openssl x509 -in ca/ca.pem -noout -subject_hash_old); do
  cp ca/ca.pem certificates/$h.0
  printf "access_id_CA X509 '%s'\npos_rights globus CA:sign\ncond_subjects globus '\"/O=Grid/OU=Lormedex/*\"'\n" \
    "$CA_DN" > certificates/$h.signing_policy
done
echo "\"$USER_DN\" $(id -un)" > grid-mapfile
X509_CERT_DIR=$G/certificates X509_USER_CERT=$G/user/usercert.pem X509_USER_KEY=$G/user/userkey.pem \
  grid-proxy-init -q -rfc -bits 2048 -valid 12:00 -out user/proxy.pem
# grid-proxy-init (OpenSSL 3) writes the key as PKCS#8; rewrite it as PKCS#1 in place, order cert, key, chain kept
key=$(openssl rsa -in user/proxy.pem -traditional 2>/dev/null)
awk -v key="$key" '/-----BEGIN PRIVATE KEY-----/{print key; skip=1; next}
  /-----END PRIVATE KEY-----/{skip=0; next} !skip{print}' user/proxy.pem > user/proxy.tmp
chmod 600 user/proxy.tmp; mv user/proxy.tmp user/proxy.pem
cat > cog.properties <<P
usercert=$G/user/usercert.pem
userkey=$G/user/userkey.pem
proxy=$G/user/proxy.pem
cacert=$G/certificates
ip=127.0.0.1
P
cp ca/ca.pem "$C/ca.pem"
rm -f "$C/client.ts"
keytool -importcert -noprompt -alias lormedex-ca -file ca/ca.pem -keystore "$C/client.ts" -storetype JKS \
  -storepass changeit >/dev/null 2>&1
echo "grid credentials in $G; client.ts and ca.pem in $C"
