#!/usr/bin/env bash
# Run by Maven (generate-sources): installs the npm packages where they are missing, puts the classes
# of the AARs that Maven copied into target/aar into target/classes (androidx.test's monitor into
# target/test-classes), gathers the app's assets with Capacitor's, and links all res/ folders with
# Debian's aapt into target/resources.ap_ and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm ci --no-audit --no-fund
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
r=target/generated-sources/r
unpack() { # aar, folder of classes; leaves d at the unpacked aar
  d=target/aar/$(basename "$1" .aar)
  rm -rf "$d" && mkdir -p "$d" "$2" && unzip -qo "$1" -d "$d"
  unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$2" >/dev/null
}
for a in target/aar/*.aar; do
  unpack "$a" target/classes
  # aapt2's <id name=".."/> is <item type="id" ..> to Debian's aapt
  [ -d "$d/res" ] && res+=(-S "$d/res") && sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values*/*.xml
  [ -s "$d/R.txt" ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
unpack target/android/monitor.aar target/test-classes
rm -rf target/assets $r && mkdir -p target/assets $r
cp -r $cap/assets/. src/main/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
  -I target/android/android-all-14.jar -F target/resources.ap_ -J $r --extra-packages "$pkgs"
rm $r/engineering/eter/mot3r/R.java  # the app's own R classes are committed
