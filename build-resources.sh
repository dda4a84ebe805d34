#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes onto the class path, resources for
# aapt), builds the resource apk and R classes with Debian's aapt, writes Robolectric's
# test_config.properties, and makes the TLS files that the stub servers and the test run use.
set -euo pipefail
cd "$(dirname "$0")"
T=target; FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar-res $T/generated-sources/r $T/test-classes/com/android/tools
if [ ! -f $T/aar-res/.done ]; then
  packages=()
  for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar); work=$T/aar-res/$name; rm -rf "$work"; mkdir -p "$work"
    unzip -q -o "$aar" -d "$work"
    # unzip exits 11 when a jar holds nothing but META-INF.
    for jar in "$work/classes.jar" "$work"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qq -o "$jar" -d $T/classes -x 'META-INF/MANIFEST.MF' || [ $? -eq 11 ]; }
    done
    if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
      # aapt 1 knows neither the <id name=/> shorthand nor android:lStar.
      find "$work/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#\s*android:lStar="[^"]*"##g; /<attr name="android:lStar"/d' {} +
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)")
    else rm -rf "$work/res"; fi
  done
  printf '%s\n' "${packages[@]}" | sort -u > $T/aar-res/packages
  touch $T/aar-res/.done
fi
# public.xml pins every id that R.java names.
mkdir -p $T/public-res/values
awk '/static final class/ {type=$5} /public static int/ {sub(";","",$6); printf "    <public type=\"%s\" name=\"%s\" id=\"0x%x\"/>\n", type, $4, $6}' \
  src/main/java/studio/beldavan/nutraide/R.java | sed '1i <resources>' | sed '$a </resources>' > $T/public-res/values/public.xml
res=(-S src/main/res -S $T/public-res); for d in $T/aar-res/*/res; do res+=(-S "$d"); done
extra=$( (cat $T/aar-res/packages; echo studio.beldavan.updater) | paste -sd: )
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I $FRAMEWORK -F $T/resources.ap_ -J $T/generated-sources/r --extra-packages "$extra"
# The app's own R is src/main/java/studio/beldavan/nutraide/R.java; public.xml keeps its ids.
rm -f $T/generated-sources/r/studio/beldavan/nutraide/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=studio.beldavan.nutraide
PROPS
# A self-signed certificate for the stub servers (localhost and the release host), trusted by the run.
tls=$T/stub-tls
if [ ! -f $tls/trust.p12 ]; then
  mkdir -p $tls
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1,dns:releases.vendor.example -keystore $tls/server.p12 \
    -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore $tls/server.p12 -storepass changeit -file $tls/stub.cer >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file $tls/stub.cer -keystore $tls/trust.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
  echo "127.0.0.1 releases.vendor.example" > $tls/hosts
fi
