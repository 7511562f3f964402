#!/usr/bin/env bash
# Makes the Android resource table and R classes with Debian's aapt2 (no Android SDK here):
# unpacks every AAR Maven copied to target/aars (classes into target/aar-classes), compiles each
# library's res/ and src/main/res, links them against the framework, and writes the file through
# which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/flat" "$T/aar-classes" "$T/android/assets" "$T/test-classes/com/android/tools"
# The libraries' part is done once per set of AARs (a stamp records it); the app's part every time.
if [ ! -f "$T/flat/libs.txt" ] || [ -n "$(find "$T/aars" -newer "$T/flat/libs.txt" -name '*.aar')" ]; then
  rm -rf "$T/aar-x" "$T/flat"/* "$T/aar-classes"
  mkdir -p "$T/aar-x" "$T/aar-classes"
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
      echo "$flat $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)" >> "$T/flat/libs.tmp"
    fi
  done
  mv "$T/flat/libs.tmp" "$T/flat/libs.txt"
fi
rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
libs=()
packages=()
while read -r flat package; do
  libs+=(-R "$flat")
  packages+=("$package")
done < "$T/flat/libs.txt"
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
