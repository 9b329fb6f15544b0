#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar-files, puts their classes on the class path,
# lets Debian's aapt make R and the resource package, and tells Robolectric where they are.
# Arguments: the framework-res.apk to compile against, the R packages of the AARs (joined by ':').
set -e
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=""
for f in $t/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  mkdir -p $t/aar/$n
  unzip -qo "$f" -d $t/aar/$n
  if [ -f $t/aar/$n/classes.jar ]; then unzip -qo $t/aar/$n/classes.jar -d $t/classes -x 'META-INF/*'; fi
  case $n in
    exoplayer*) ;;
    *) if [ -d $t/aar/$n/res ]; then res="$res -S $t/aar/$n/res"; fi ;;
  esac
done
assets=""
if [ -d src/main/assets ]; then assets="-A src/main/assets"; fi
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $res \
  $assets -I "$1" -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$2"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.cyderel.toolbox\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
