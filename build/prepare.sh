#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs (Maven puts none on a class path), writes the
# LUTs, links the resources with Debian's aapt and compiles the R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/gen-res/raw $t/gen-src
res=()
packages=()
for aar in $t/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    # Robolectric's androidx.test AARs are for the tests alone.
    case "$aar" in */monitor-*|*/espresso-*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
python3 build/luts.py $t/gen-res/raw
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $t/gen-res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/gen-src --extra-packages "$extra" \
    -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/gen-src -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=ru.aldevo
PROPS
