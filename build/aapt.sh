#!/usr/bin/env bash
# Run by Maven (antrun): unpacks the support library's AARs that copy-dependencies put in target/aar,
# puts their classes in target/classes, and compiles the app's and their resources with Debian's aapt
# into R classes and the resource package that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-x && mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/assets $t/test-classes/com/android/tools
res=() packages=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
  [ -d "$d/res" ] && res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id -J $t/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/assets" \
  > $t/test-classes/com/android/tools/test_config.properties
