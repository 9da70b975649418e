#!/usr/bin/env bash
# Makes, where absent, what the local HTTPS stand-in (stubs/standin/StandInServer.java) and its clients
# need, under target/standin: server.p12 (one self-signed key whose certificate names every host it
# stands in for), trust.p12 (a trust store holding only that certificate) and hosts (those names, and
# localhost, mapped to 127.0.0.1). Both stores have the password "standin". The Dropbox SDK trusts only
# the roots in its resource com/dropbox/core/trusted-certs.raw (entries of a 2-byte length and a DER
# certificate, then a zero length), so a copy holding the stand-in's certificate goes to
# target/test-classes, ahead of the SDK's jar on the tests' class path.
set -euo pipefail
cd "$(dirname "$0")/.."
d=target/standin
names="api.dropboxapi.com content.dropboxapi.com www.dropbox.com www.googleapis.com pinreset.example"
mkdir -p "$d"
if [ ! -f "$d/server.p12" ]; then
  rm -f "$d/trust.p12"
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=dns:${names// /,dns:}" -keystore "$d/server.p12" -storetype PKCS12 -storepass standin
fi
roots=target/test-classes/com/dropbox/core/trusted-certs.raw
if [ ! -f "$d/trust.p12" ] || [ ! -f "$roots" ]; then
  rm -f "$d/trust.p12"
  keytool -exportcert -alias standin -keystore "$d/server.p12" -storepass standin -file "$d/standin.cer"
  keytool -importcert -noprompt -alias standin -file "$d/standin.cer" -keystore "$d/trust.p12" -storetype PKCS12 -storepass standin
  mkdir -p "$(dirname "$roots")"
  n=$(stat -c %s "$d/standin.cer")
  { printf "\\x$(printf %02x $((n >> 8)))\\x$(printf %02x $((n & 255)))"; cat "$d/standin.cer"; printf '\0\0'; } > "$roots"
  rm "$d/standin.cer"
fi
[ -f "$d/hosts" ] || echo "127.0.0.1 localhost $names" > "$d/hosts"
