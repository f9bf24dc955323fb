#!/bin/sh
# Called by pom.xml: unpacks the AARs, links all resources with aapt and points Robolectric at them.
set -e
T=$PWD/target; C=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $T/classes/com/android/tools $T/r
res="-S src/main/res -S $C/res"; pkgs=com.getcapacitor.android
for f in $T/aar/*.aar; do
  d=${f%.aar}; rm -rf $d; unzip -q $f -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] || continue
  find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay --non-constant-id -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml $res -A $C/assets --custom-package com.getcapacitor.android \
  --extra-packages $pkgs -J $T/r -F $T/res.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.braveren.client\n' \
  $PWD/src/main/AndroidManifest.xml $T/res.apk > $T/classes/com/android/tools/test_config.properties
