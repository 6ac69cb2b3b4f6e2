#!/bin/bash
# Builds what the Android Gradle plugin would: the library classes, the linked resources and R,
# and Robolectric's test_config.properties. Run by Maven in generate-sources.
set -e
T=${BUILD_DIR:-target}
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/flat $T/merged-assets
mkdir -p $T/aar-x $T/flat $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/merged-assets/armeabi-v7a
libs=() pkgs=()
for aar in target/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o $T/flat/lib-$name.zip
    libs+=(-R $T/flat/lib-$name.zip)
  fi
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
cp -r src/main/assets/. $T/merged-assets/
cp stubs/diskdiggerd $T/merged-assets/armeabi-v7a/diskdiggerd
aapt2 link -o $T/resources.ap_ -I $FW --manifest src/main/AndroidManifest.xml \
  --java $T/generated-sources/r --auto-add-overlay -A $T/merged-assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${libs[@]}" $T/flat/app.zip
T=$(cd $T && pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<CFG
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/merged-assets
android_custom_package=com.dorvivio.diskdiggerpro
CFG
