#!/bin/bash
# Run by Maven (generate-sources) in target/: unpacks each AAR that copy-dependencies put in
# target/aars, puts its classes on the class path (test AARs on the test class path) and makes R
# for the app and every library from their resources with Debian's aapt.
set -e
rm -rf aar && mkdir -p aar classes test-classes generated-sources/r
res="" packages=""
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  case "$d" in aar/monitor-*) out=test-classes ;; *) out=classes ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  --extra-packages "${packages#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_
