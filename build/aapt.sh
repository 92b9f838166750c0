#!/bin/bash
# Unpacks the served AARs, puts their classes on the class path and links the app's resources with theirs through aapt.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x; mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
ress=(); pkgs=()
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && ress+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Robolectric's own AARs (androidx.test) go on the test class path only.
for aar in $T/aar-test/*.aar; do
  unzip -qo -p "$aar" classes.jar > $T/aar-x/test.jar && unzip -qo $T/aar-x/test.jar -d $T/test-classes
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${ress[@]}" -A src/main/assets --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.apk
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
P
# The app keeps its own Manifest class with the same permission constants.
rm -f $T/generated-sources/r/com/renvodex/findmyfriends/Manifest.java
