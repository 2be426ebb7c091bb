#!/usr/bin/env bash
# Unzips the support-library AARs onto the class path and runs Debian's aapt over the app's
# and the AARs' resources: it writes the R classes, target/resources.ap_ and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/aar-test-classes $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
packages=com.calbetra.recyclerextended
for aar in $t/aars-test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$t/aars/$name.aar" ]; then out=$t/classes; else out=$t/aar-test-classes; fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  if [ "$out" = $t/classes ]; then
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$packages" -F $t/resources.ap_
here=$(pwd)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$here/$t/resources.ap_" "$here/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
