#!/bin/bash
# Unpacks the AAR dependencies into the class path and makes R for the app, the SDK and each AAR.
set -e
S=""; P=""
for f in target/aar-files/*.aar; do
  d=target/aar/$(basename $f .aar); mkdir -p $d; unzip -qo $f -d $d
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d target/classes -x 'META-INF/*'; fi
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes -x 'META-INF/*'; done
  if [ -d "$d/res" ]; then S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; fi
done
for f in target/aar-test-files/*.aar; do
  if [ ! -e target/aar-files/$(basename $f) ]; then unzip -p $f classes.jar > target/t.jar; unzip -qo target/t.jar -d target/test-classes -x 'META-INF/*'; fi
done
# The bundled configuration zips (R.raw.<name>) are made from the folders in src/main/bundle.
mkdir -p target/generated-res/raw
for d in src/main/bundle/*/; do
  n=$(basename $d); rm -f target/generated-res/raw/$n.zip; jar cfM target/generated-res/raw/$n.zip -C $d .
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -S target/generated-res $S --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_ \
  --extra-packages "${P#:}:com.sollevel"
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=nornetia.com.wonderfi
P
