#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied (their classes onto the class path, their res/ to aapt),
# makes R for the app and each library package with Debian's aapt, and points Robolectric at the result.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/aar/x" "$t/assets" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for a in "$t"/aar/all/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar/x/$n
  mkdir -p "$d"; unzip -qo "$a" -d "$d"
  if [ -f "$t/aar/main/$n.aar" ]; then
    out=$t/classes
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  else
    out=$t/test-classes
  fi
  if [ -f "$d/classes.jar" ]; then unzip -qqo "$d/classes.jar" -d "$out"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=kr.co.ixvato.att
PROPS
