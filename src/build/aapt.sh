#!/bin/bash
# Runs Debian's aapt over the app's res/ plus the res/ of every unzipped AAR: writes R.java for the app
# package and every library package, and resources.ap_ that Robolectric's binary resource mode loads.
# usage: aapt.sh BASEDIR BUILD_DIR
set -euo pipefail
base=$1
build=$2
gen=$build/generated-sources/r
out=$build/aapt
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$gen" "$out"
mkdir -p "$gen" "$out"
res_args=(-S "$base/src/main/res")
pkgs=()
for dir in "$build"/aar/*/; do
  dir=${dir%/}
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" -A "$base/src/main/assets" \
  --extra-packages "$extra" -J "$gen" -F "$out/resources.ap_"
