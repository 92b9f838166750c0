#!/bin/sh
# Made the backend stand-in's TLS files once; they are committed and the build does not run this.
#   stubs/server/server.p12           the server's key and self-signed certificate (PKCS12)
#   src/main/res/raw/fmfkeystore2045  BKS trust store holding that certificate, as the app loads it
# Run from the project root. Needs keytool (JDK 17) and bcprov-jdk18on in the local Maven repository.
set -e
BCPROV=$HOME/.m2/repository/org/bouncycastle/bcprov-jdk18on/1.87/bcprov-jdk18on-1.87.jar
HOSTS="app-backend.example app-domain.example app-help.example app-server.example app.example
appmaker.example apps.example appserver.example backend.example findmyfriends.example help.example
sampledev.example service-host.example service.example www.apps.example localhost"
SAN=$(echo $HOSTS | sed "s/\([^ ]*\)/dns:\1/g; s/ /,/g")

rm -f stubs/server/server.p12 src/main/res/raw/fmfkeystore2045
keytool -genkeypair -storetype PKCS12 -keystore stubs/server/server.p12 -storepass backend-stand-in \
    -alias backend -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 7670 \
    -dname "CN=findmyfriends.example" -ext "SAN=$SAN"
keytool -exportcert -rfc -keystore stubs/server/server.p12 -storepass backend-stand-in \
    -alias backend -file /tmp/backend-stand-in.pem
mkdir -p src/main/res/raw
keytool -importcert -noprompt -alias backend -file /tmp/backend-stand-in.pem \
    -storetype BKS -keystore src/main/res/raw/fmfkeystore2045 -storepass KEYSTORE_PASSWORD \
    -providerpath "$BCPROV" -provider org.bouncycastle.jce.provider.BouncyCastleProvider
rm -f /tmp/backend-stand-in.pem
