#!/usr/bin/env bash
# Android build step, run by Maven (antrun, generate-sources) after copy-dependencies: unpacks the
# AARs, puts their classes on the class paths, makes the R classes and target/resources.ap_ with
# Debian's aapt, and writes the test_config.properties by which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
pkgs=co.za.valretra.app
res=()
for scope in main test; do
  out=$t/classes; [ $scope = main ] || out=$t/test-classes
  for aar in $t/aar-$scope/*.aar; do
    d=$t/aar/$scope-$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
    done
    if [ $scope = main ]; then
      pkgs="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1):$pkgs"
      if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        # aapt 1 lacks the short <id> tag and API 31's lStar attribute.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
          -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
      fi
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J $t/generated-sources/r --custom-package co.za.valretra.app --extra-packages "$pkgs" -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
