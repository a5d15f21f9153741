#!/usr/bin/env bash
# Puts the support-library AARs on the class path and makes R and the resource package with aapt.
set -euo pipefail
target=${1:-target}
aars=$target/aars
mkdir -p $target/classes $target/test-classes/com/android/tools $target/generated-sources/r $target/aar-res
res_args=()
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-res/$name
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d $target/classes -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $target/generated-sources/r --extra-packages "$extra" \
    -F $target/resources.ap_
cat > $target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(realpath $target/resources.ap_)
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.teldavo.texpandpro
PROPS
