#!/bin/sh
# Unpacks the AARs, merges their classes into target/classes and links all resources with aapt,
# writing R for zipper.editor, joa.zipper.editor and each library package.
set -e
T=target; rm -rf $T/aar; mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=""; PK="joa.zipper.editor"
for f in $T/aars/*.aar; do
  n=$(basename $f .aar); mkdir -p $T/aar/$n; unzip -qo $f -d $T/aar/$n
  [ -f $T/aar/$n/classes.jar ] && unzip -qo $T/aar/$n/classes.jar -d $T/classes
  if [ -d $T/aar/$n/res ]; then RES="$RES -S $T/aar/$n/res"; PK="$PK:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$n/AndroidManifest.xml | head -1)"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$PK"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=zipper.editor\n' "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
