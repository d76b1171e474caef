#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): explodes the AAR dependencies' classes into
# target/classes, then has Debian's aapt make R for this project and every AAR, and the resource
# apk that Robolectric loads.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
cd "$target"
mkdir -p classes aar-x generated-sources/r test-classes/com/android/tools
packages=()
res=(-S "$base/src/main/res")
for aar in aar/*.aar; do
    x=aar-x/$(basename "$aar" .aar)
    rm -rf "$x" && mkdir -p "$x" && unzip -q -o "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d classes
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    if [ -d "$x/res" ]; then
        # aapt v1 wants <item type="id"> where newer AARs write <id>.
        find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$x/res")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com.solnevik.statistics$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M "$base/src/main/AndroidManifest.xml" \
    "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.apk
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.solnevik.statistics
PROPS
