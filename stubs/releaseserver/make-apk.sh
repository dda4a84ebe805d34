#!/bin/sh
# Builds a small signed APK (no code, manifest only) for the stub release server and for tests that
# need a real archive PackageManager can parse. Uses Debian's aapt and android-framework-res, then
# jarsigner (v1 signature).
#   make-apk.sh OUT.apk VERSION_NAME VERSION_CODE [KEYSTORE PASSWORD]
# Without a keystore a throwaway RSA key is made; pass one to sign several APKs with the same key.
set -eu
[ $# -ge 3 ] || { echo "usage: $0 OUT.apk VERSION_NAME VERSION_CODE [KEYSTORE PASSWORD]" >&2; exit 2; }
out=$1 name=$2 code=$3 keystore=${4:-} password=${5:-changeit}
framework=/usr/share/android-framework-res/framework-res.apk
work=$(mktemp -d); trap 'rm -rf "$work"' EXIT
cat > "$work/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="studio.beldavan.nutraide"
    android:versionCode="$code" android:versionName="$name">
    <uses-sdk android:minSdkVersion="21" android:targetSdkVersion="28" />
    <application android:hasCode="false" android:label="NutrAide" />
</manifest>
XML
aapt package -f -0 arsc -M "$work/AndroidManifest.xml" -I "$framework" -F "$work/unsigned.apk"
if [ -z "$keystore" ]; then
    keystore=$work/key.p12
    keytool -genkeypair -alias release -keyalg RSA -keysize 2048 -validity 3650 -dname CN=release \
        -keystore "$keystore" -storetype PKCS12 -storepass "$password" -keypass "$password" >/dev/null 2>&1
fi
alias=$(keytool -list -keystore "$keystore" -storepass "$password" | awk -F, '/PrivateKeyEntry/ { print $1; exit }')
jarsigner -keystore "$keystore" -storepass "$password" -keypass "$password" \
    -sigalg SHA256withRSA -digestalg SHA-256 -signedjar "$out" "$work/unsigned.apk" "$alias" >/dev/null
