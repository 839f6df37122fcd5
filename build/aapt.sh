#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the aar dependencies that Maven copied
# (their classes into the classes folder, their res for aapt), makes R and the resource apk with
# Debian's aapt, and writes the test config through which Robolectric finds the apk and manifest.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/tmp" \
    "$target/test-classes/com/android/tools" "$target/aar-unpacked"
res_dirs=()
packages=()
for aar in "$target"/aars/*.aar; do
    [ -f "$aar" ] || continue
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
    done
    rm -rf "$target/classes/META-INF"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_dirs+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.cardview.R is kept as a source file of its own.
    if [ -n "$package" ] && [ "$package" != androidx.cardview ]; then
        packages+=("$package")
    fi
done
extra=()
if [ ${#packages[@]} -gt 0 ]; then
    extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" "${extra[@]}" \
    -I "$framework" -F "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.welrator.rattle
CONFIG
