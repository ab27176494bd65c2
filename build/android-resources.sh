#!/usr/bin/env bash
# Does the Android build's resource work that Maven can't: unpacks the AARs that Maven copied to
# target/aar, puts their classes into one jar for javac and Surefire, and runs Debian's aapt once to
# make every R class and the resource apk that Robolectric loads, so that all ids agree.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
rm -rf "$target/aar-unpacked" "$target/aar-classes" "$target/aar-jars" "$target/r" \
       "$target/generated-sources/r" "$target/generated-test-sources/r"
mkdir -p "$target/aar-unpacked" "$target/aar-classes" "$target/aar-jars" "$target/r" "$target/generated-sources/r" \
         "$target/generated-test-sources/r" "$target/test-classes/com/android/tools"

resources=()
packages=(com.veldatro.plugins com.google.android.vending.expansion.downloader)
for aar in "$target"/aar/*.aar; do
  dir=$target/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/aar-classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 takes no <id> tag in values files.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name=\("[^"]*"\)\s*/>|<item type="id" name=\1/>|g' \
      -e 's|<id name=\("[^"]*"\)>|<item type="id" name=\1>|g' -e 's|</id>|</item>|g' {} +
    resources+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# copy-dependencies leaves old files behind, and a stale AAR breaks aapt.
rm -rf "$target/aar"
jar cfM "$target/aar-jars/aar-classes.jar" -C "$target/aar-classes" .

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res -S stubs/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A src/test/assets -J "$target/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

# The plug-ins' and the stubs' R go with the main code; the AARs' own R only serve their classes at test time.
mkdir -p "$target/generated-sources/r/com/google/android/vending/expansion"
mv "$target/r/com/veldatro" "$target/generated-sources/r/com/"
mv "$target/r/com/google/android/vending/expansion/downloader" "$target/generated-sources/r/com/google/android/vending/expansion/"
cp -r "$target/r/." "$target/generated-test-sources/r/"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/test/assets
PROPS
