#!/bin/bash
# Unpacks the AARs of $1 into $2, runs aapt over the app's res and theirs: R sources into $3, resources into $4.
# With $5, each AAR's classes.jar (and libs/*.jar) is unzipped into that classes directory.
# Env: MANIFEST, RES, ASSETS override src/main/{AndroidManifest.xml,res,assets}.
set -e
aars=$1 work=$2 gen=$3 apk=$4 classes=$5
cd "$(dirname "$0")/.."
M=${MANIFEST:-src/main/AndroidManifest.xml} R=${RES:-src/main/res} A=${ASSETS:-src/main/assets}
args=() pkgs=
for f in "$aars"/*.aar; do
  d=$work/$(basename "$f" .aar)
  [ -d "$d" ] || { mkdir -p "$d.tmp" && unzip -qo "$f" -d "$d.tmp" && mv "$d.tmp" "$d"; }
  if [ -n "$classes" ]; then
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$classes"; done
  fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    args+=(-S "$d/res"); pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
[ -n "$classes" ] && rm -rf "$classes/META-INF"
[ -d "$R" ] && args=(-S "$R" "${args[@]}")
[ -d "$A" ] && args+=(-A "$A")
mkdir -p "$gen" "$(dirname "$apk")"
exec aapt package -f -m --auto-add-overlay -J "$gen" -M "$M" "${args[@]}" --extra-packages "${pkgs#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$apk"
