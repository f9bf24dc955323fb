#!/bin/sh
# Called by pom.xml: links the resources with aapt for Robolectric; makes the tests' key and APKs.
set -e
T=$PWD/target; C=node_modules/@capacitor/android/capacitor/src/main; F=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/java; mkdir -p $T/classes/com/android/tools $T/java $T/apks
cp -r src/main/java/. $C/java/. $T/java/
res="-S src/main/res -S $C/res"; pkgs=com.getcapacitor.android
for f in $T/dependency/*.aar; do
  d=${f%.aar}; unzip -qo $f -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] || continue
  find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay --non-constant-id -I $F -M src/main/AndroidManifest.xml $res -A $C/assets \
  --custom-package com.getcapacitor.android --extra-packages $pkgs -J $T/java -F $T/res.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.braveren.client\n' \
  $PWD/src/main/AndroidManifest.xml $T/res.apk > $T/classes/com/android/tools/test_config.properties

rm -f $T/apks/*
keytool -genkeypair -keystore $T/apks/keys.p12 -storepass secret -keyalg RSA -dname CN=localhost -ext san=ip:127.0.0.1
for a in com.braveren.client-2 com.braveren.client-1 com.other-2; do
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="%s"/>' \
    ${a%-*} ${a#*-} > $T/apks/AndroidManifest.xml
  aapt package -M $T/apks/AndroidManifest.xml -I $F -F $T/apks/$a
done
