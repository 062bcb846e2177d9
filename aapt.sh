#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies has put
# the app's AARs in target/aars/ and the test-only AARs (androidx.test:monitor...) in target/test-aars/.
# 1. unpacks each AAR; its classes.jar goes into target/classes (test-only ones: target/test-classes)
# 2. aapt: R.java for the app + every library package -> target/generated-sources/r,
#    resources + assets + binary manifest -> target/resources.ap_ (read by Robolectric)
set -euo pipefail
cd "$(dirname "$0")"
res=(-S src/main/res); pkgs=()
for aar in target/aars/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d target/classes
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in target/test-aars/*.aar; do
  unzip -p "$aar" classes.jar > "${aar%.aar}.jar"; unzip -qo "${aar%.aar}.jar" -d target/test-classes
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
