#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: unpacks the AARs that pom.xml copied into
# TARGET/aar, puts their classes on the class path (test-only ones beside the test classes), and
# links the app's, Capacitor's and the AARs' resources with Debian's aapt into R classes for the
# libraries and a resource apk, which Robolectric reads through test_config.properties.
# Usage: android.sh TARGET CAPACITOR_SRC_MAIN
set -euo pipefail
target=$1 capacitor=$2 app=$PWD/src/main
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar/unpacked
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools"

res=() packages=()
for aar in "$target"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  classes=$target/test-classes
  [ -e "$target/aar/main/$name.aar" ] && classes=$target/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qq -o "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null
  done
  [ "$classes" = "$target/classes" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt (API 29) reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' {} +
    res+=(-S "$dir/res")
  fi
done

gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" \
  -S "$app/res" -S "$capacitor/res" "${res[@]}" -I "$framework" \
  --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -A "$app/assets" -A "$capacitor/assets" -J "$gen" -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$app/AndroidManifest.xml
android_resource_apk=$target/resources.apk
PROPS
