#!/usr/bin/env bash
# Run by the build from target/: unpacks the AARs that Maven copied to aars/ (their classes into
# aar-classes/, their assets merged into assets/), then aapt packs the app's and the AARs'
# resources into resources.ap_ and writes the R classes into r/. $1 is the framework-res.apk.
set -e
rm -rf aar aar-classes assets r
mkdir -p aar aar-classes assets r
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d aar-classes; fi
  done
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." assets; fi
  PACKAGES="$PACKAGES$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"):"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $RES -A assets \
  -I "$1" -J r --extra-packages "$PACKAGES" -F resources.ap_
