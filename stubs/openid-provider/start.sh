#!/bin/bash
# Starts the stand-in for the OpenID sign-in provider (https://accounts.google.com) that JwtTool's
# token names as issuer: OpenIdProvider.java serves the provider's OpenID configuration and key set
# from the files beside it, over HTTPS on 127.0.0.1:443 (the port of an https URL without one, so
# it needs root). The tool is pointed at it by JVM settings only:
#   -Djdk.net.hosts.file=DIR/hosts                 resolves accounts.google.com to 127.0.0.1
#   -Djavax.net.ssl.trustStore=DIR/truststore.p12  trusts the stand-in's self-signed certificate
# Usage: stubs/openid-provider/start.sh DIR  (DIR: a new work folder; returns once the stand-in
# listens, printing the JVM options; stop it with: kill $(cat DIR/pid))
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir=${1:?usage: start.sh DIR}
mkdir -p "$dir"
rm -f "$dir/keystore.p12" "$dir/truststore.p12" "$dir/provider.crt"
keytool -genkeypair -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass changeit -alias provider \
	-keyalg RSA -keysize 2048 -validity 30 -dname CN=accounts.google.com -ext SAN=dns:accounts.google.com 2>/dev/null
keytool -exportcert -keystore "$dir/keystore.p12" -storepass changeit -alias provider -file "$dir/provider.crt" 2>/dev/null
keytool -importcert -noprompt -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit -alias provider \
	-file "$dir/provider.crt" >/dev/null 2>&1
echo "127.0.0.1 accounts.google.com" >"$dir/hosts"
nohup java "$here/OpenIdProvider.java" "$here" 443 "$dir/keystore.p12" changeit >"$dir/provider.log" 2>&1 &
echo $! >"$dir/pid"
for i in $(seq 60); do
	grep -q listening "$dir/provider.log" && break
	kill -0 "$(cat "$dir/pid")" 2>/dev/null || { cat "$dir/provider.log"; exit 1; }
	sleep 0.5
done
grep -q listening "$dir/provider.log" || { cat "$dir/provider.log"; exit 1; }
cat "$dir/provider.log"
echo "JVM options: -Djdk.net.hosts.file=$dir/hosts -Djavax.net.ssl.trustStore=$dir/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit"
