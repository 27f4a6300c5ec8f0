#!/usr/bin/env bash
# Makes the stand-in update server's files again: the localhost TLS keystore, the release signing
# keystore, and release 104 built by aapt from the app's own manifest and resources, then signed.
set -euo pipefail
cd "$(dirname "$0")"
rm -f localhost.p12 release.p12
keytool -genkeypair -keystore localhost.p12 -storetype PKCS12 -storepass brimelix -alias localhost \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1
keytool -genkeypair -keystore release.p12 -storetype PKCS12 -storepass brimelix -alias release \
    -keyalg RSA -keysize 2048 -validity 10000 -dname CN=Brimelix
aapt package -f -M ../src/main/AndroidManifest.xml -S ../src/main/res \
    -I /usr/share/android-framework-res/framework-res.apk \
    --version-code 104 --version-name 1.0.4 --replace-version -F releases/104.apk
apksigner sign --ks release.p12 --ks-pass pass:brimelix --v4-signing-enabled false releases/104.apk
