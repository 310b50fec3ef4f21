#!/usr/bin/env bash
# Does for this Maven build what the Android Gradle plugin would: brings Capacitor's Android
# library from npm, unpacks the fetched jars and each AAR's classes where javac and Robolectric
# find them, and runs Debian's aapt over the app's, Capacitor's and the libraries' res to make R and
# the resources file that Robolectric reads (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

[ -d "$CAP" ] || npm ci --no-audit --no-fund

if [ ! -f $T/libs/.unpacked ]; then
    rm -rf $T/aar
    for f in $T/libs/*.aar $T/libs/*.jar; do
        jars=$f
        if [[ $f == *.aar ]]; then
            d=$T/aar/$(basename "${f%.aar}") && mkdir -p "$d"
            unzip -qo "$f" classes.jar 'libs/*' 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || [ $? -eq 11 ]
            jars=$(ls "$d"/classes.jar "$d"/libs/*.jar 2>/dev/null || true)
        fi
        for j in $jars; do
            unzip -qo "$j" -x module-info.class 'META-INF/versions/*' -d $T/classes 2>/dev/null || [ $? -eq 11 ]
        done
    done
    # aapt v1 knows neither the <id name="..."/> tag nor android:lStar (API 31); the styleable
    # entry becomes a local attr of the same R name.
    grep -rlE '<id name=|android:lStar' $T/aar --include='*.xml' | xargs -r sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
        -e 's#\s*android:lStar="[^"]*"##g'
    touch $T/libs/.unpacked
fi

res=(-S src/main/res -S $CAP/res)
packages=com.getcapacitor.android
for d in $T/aar/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && packages+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
done
rm -rf $T/assets && mkdir -p $T/assets $T/generated-sources/r $T/classes/com/android/tools
cp -r $CAP/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
    -I $FRAMEWORK --extra-packages $packages -A $T/assets -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.calmelin.nemochat
PROPERTIES
