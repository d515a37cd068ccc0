#!/bin/bash
# Run by the build (exec-maven-plugin, generate-sources) from the project folder:
# 1. unpack each AAR of target/aar-files/{main,test} to target/aar/{main,test}/<name>/
# 2. put the classes of main AARs into target/classes, of test AARs into target/test-classes
# 3. compile src/main/res + every AAR's res/ with Debian's aapt: R.java for the app (ru.gs.geotasks), the
#    application id, the app's other R packages and each library package into target/generated-sources/r,
#    packaged resources into target/resources.ap_
set -euo pipefail
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for f in $t/aar-files/$scope/*.aar; do
    [ -e "$f" ] || continue
    d=$t/aar/$scope/$(basename "$f" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      # exit code 11: nothing to extract (support-v4 has an empty classes.jar)
      [ -e "$j" ] && { unzip -q -o "$j" -d $out -x 'META-INF/*' || [ $? -eq 11 ]; }
    done
  done
done
res=(-S src/main/res)
# ru.gs.draralor.tracker keeps its given R.java; com.example.releasenotesdownloader's is made here
pkgs=(gs.geo4.me ru.gs.commonlist com.example.releasenotesdownloader)
for d in $t/aar/main/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" \
  --custom-package ru.gs.geotasks \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
