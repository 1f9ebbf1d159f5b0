#!/usr/bin/env bash
# Called by Maven in generate-sources with the build directory: unpacks the AARs that
# maven-dependency-plugin copied to aars/ (classes.jar into classes/, androidx.test into
# test-classes/), then makes R and the resource APK submarine.ap_ with Debian's aapt.
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
cd "$1"
res=()
mkdir -p aar
for aar in aars/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "aar/$name"
    unzip -q "$aar" -d "aar/$name"
    case "$name" in androidx.test.*) out=test-classes ;; *) out=classes ;; esac
    unzip -q -o "aar/$name/classes.jar" -d "$out"
    if [ -n "$(ls -A "aar/$name/res" 2>/dev/null)" ]; then res+=(-S "aar/$name/res"); fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.compat \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r -F submarine.ap_
