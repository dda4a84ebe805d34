#!/bin/sh
# Builds a small signed APK (no code, manifest only) for the stub release server and for tests that
# need a real archive PackageManager can parse. Uses Debian's aapt and android-framework-res, then
# zipalign when installed and apksigner (v1-v3, no v4 .idsig file) or else jarsigner (v1 only).
#   make-apk.sh OUT.apk VERSION_NAME VERSION_CODE [KEYSTORE PASSWORD [ALIAS]]
# Without a keystore a throwaway RSA key is made; pass one to sign several APKs with the same key.
# Environment: PACKAGE (default studio.beldavan.nutraide), MIN_SDK (21), TARGET_SDK (28).
set -eu
[ $# -ge 3 ] || { echo "usage: $0 OUT.apk VERSION_NAME VERSION_CODE [KEYSTORE PASSWORD [ALIAS]]" >&2; exit 2; }
out=$1 name=$2 code=$3 keystore=${4:-} password=${5:-changeit} alias=${6:-}
package=${PACKAGE:-studio.beldavan.nutraide}
framework=/usr/share/android-framework-res/framework-res.apk
work=$(mktemp -d); trap 'rm -rf "$work"' EXIT
cat > "$work/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$package"
    android:versionCode="$code" android:versionName="$name">
    <uses-sdk android:minSdkVersion="${MIN_SDK:-21}" android:targetSdkVersion="${TARGET_SDK:-28}" />
    <application android:hasCode="false" android:label="NutrAide" />
</manifest>
XML
aapt package -f -0 arsc -M "$work/AndroidManifest.xml" -I "$framework" -F "$work/unsigned.apk"
if command -v zipalign >/dev/null; then zipalign -f 4 "$work/unsigned.apk" "$work/aligned.apk"
else cp "$work/unsigned.apk" "$work/aligned.apk"; fi
if [ -z "$keystore" ]; then
    keystore=$work/key.p12 alias=release
    keytool -genkeypair -alias "$alias" -keyalg RSA -keysize 2048 -validity 3650 -dname CN=release \
        -keystore "$keystore" -storetype PKCS12 -storepass "$password" -keypass "$password" >/dev/null 2>&1
fi
[ -n "$alias" ] || alias=$(keytool -list -keystore "$keystore" -storepass "$password" | awk -F, '/PrivateKeyEntry/ { print $1; exit }')
if command -v apksigner >/dev/null; then
    apksigner sign --v4-signing-enabled false --ks "$keystore" --ks-pass "pass:$password" --ks-key-alias "$alias" \
        --key-pass "pass:$password" --out "$out" "$work/aligned.apk"
else
    jarsigner -keystore "$keystore" -storepass "$password" -keypass "$password" \
        -sigalg SHA256withRSA -digestalg SHA-256 -signedjar "$out" "$work/aligned.apk" "$alias" >/dev/null
fi
