#!/usr/bin/env bash
# Makes the Android resource table and R classes with Debian's aapt2 (no Android SDK here):
# unpacks every AAR Maven copied to target/aars (classes into target/aar-classes), compiles each
# library's res/ and src/main/res, links them against the framework, and writes the file through
# which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/flat" "$T/generated-sources/r" "$T/android"
mkdir -p "$T/aar-x" "$T/flat" "$T/aar-classes" "$T/generated-sources/r" "$T/android/assets" \
         "$T/test-classes/com/android/tools"
packages=()
libs=()
n=0
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/aar-classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$T/aar-classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    n=$((n + 1))
    flat=$(printf '%s/flat/%03d-%s.zip' "$T" "$n" "$name")
    aapt2 compile --dir "$dir/res" -o "$flat"
    libs+=(-R "$flat")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt2 compile --dir src/main/res -o "$T/flat/zzz-app.zip"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/android/assets/"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$T/android/resources.ap_" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  -A "$T/android/assets" --java "$T/generated-sources/r" --extra-packages "$extra" --auto-add-overlay \
  "${libs[@]}" -R "$T/flat/zzz-app.zip"
base=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/$T/android/assets
android_resource_apk=$base/$T/android/resources.ap_
android_custom_package=app.prilalor
PROPS
