#!/usr/bin/env bash
# The start: runs the DAS stand-in (com.fensalor.aas.das.Das) on a fresh copy of the sample
# domain, target/mydomain, reading asadmin-style command lines from standard input.
#   bash stubs/das.sh          fresh copy of stubs/mydomain
#   bash stubs/das.sh --keep   reuse target/mydomain as the last run left it
# Build first (README). The classpath and the SSL keystore that the DAS and the node agent
# share are made here when missing; the balancers' file paths are made absolute in the copy.
set -e
cd "$(dirname "$0")/.."
domain=target/mydomain
if [ "$1" != "--keep" ] || [ ! -d "$domain" ]; then
    # The SSH node's key pair (stubs/sshd.sh) and the keystore a running agent trusts outlive a fresh copy.
    for kept in ssh keystore.p12; do
        [ ! -e "$domain/config/$kept" ] || mv "$domain/config/$kept" "target/$kept.keep"
    done
    rm -rf "$domain"
    cp -r stubs/mydomain "$domain"
    for kept in ssh keystore.p12; do
        [ ! -e "target/$kept.keep" ] || mv "target/$kept.keep" "$domain/config/$kept"
    done
    # The balancers' placeholder files (lb/) are named relative to the domain in the sample.
    sed -i "s#\"\(executeFilePath\|configFilePath\)\" : \"#&$PWD/$domain/#" "$domain/config/loadbalancers.json"
fi
[ -s target/classpath.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
printf '%s:%s\n' "$PWD/target/classes" "$(cat target/classpath.txt)" > "$domain/config/classpath.txt"
keystore="$domain/config/keystore.p12"
[ -f "$keystore" ] || keytool -genkeypair -alias das -keyalg RSA -keysize 2048 -validity 365 \
    -dname CN=localhost -storetype PKCS12 -keystore "$keystore" -storepass changeit -keypass changeit >&2
exec java -cp "target/classes:$(cat target/classpath.txt)" \
    -Djavax.net.ssl.keyStore="$keystore" -Djavax.net.ssl.keyStorePassword=changeit \
    -Djavax.net.ssl.trustStore="$keystore" -Djavax.net.ssl.trustStorePassword=changeit \
    com.fensalor.aas.das.Das "$domain"
