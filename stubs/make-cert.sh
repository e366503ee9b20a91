#!/usr/bin/env bash
# Makes the stub server's self-signed certificate for every host the app names (target/stub-key.p12)
# and a trust store holding just that certificate (target/stub-trust.p12). Usage: make-cert.sh PASSWORD
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
key=target/stub-key.p12 trust=target/stub-trust.p12 pass=$1
[ -f "$trust" ] && exit 0
san=$(for h in $(cut -d' ' -f2- stubs/hosts); do printf 'dns:%s,' "$h"; done)
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=att-stub \
  -ext "SAN=${san%,}" -keystore "$key" -storetype PKCS12 -storepass "$pass" -keypass "$pass"
keytool -exportcert -alias stub -keystore "$key" -storepass "$pass" -file target/stub.cer
keytool -importcert -noprompt -alias stub -file target/stub.cer -keystore "$trust" -storetype PKCS12 -storepass "$pass"
