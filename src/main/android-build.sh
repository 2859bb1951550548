#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR that copy-dependencies put in
# target/aar-files, add its classes.jar to target/classes, and make R.java for the app and for
# each AAR that has resources, and the resource package Robolectric loads (target/app.ap_), with
# Debian's aapt against framework-res.apk.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/../.." && pwd)"
args=() packages=()
# Dagger writes no factory for a class it finds compiled, so compile the app afresh.
rm -rf "$target/classes/com/elrilix" "$target/generated-sources/kapt"
mkdir -p "$target/classes" "$target/generated-sources/r"
for file in "$target"/aar-files/*.aar; do
    aar="$target/aars/$(basename "$file" .aar)"
    rm -rf "$aar" && mkdir -p "$aar" && unzip -q -o "$file" -d "$aar"
    if [ -f "$aar/classes.jar" ]; then unzip -q -o "$aar/classes.jar" -d "$target/classes"; fi
    if [ -s "$aar/R.txt" ] && [ -d "$aar/res" ]; then
        args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
    ${extra:+--extra-packages "$extra"} \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/app.ap_"
