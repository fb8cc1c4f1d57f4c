#!/bin/bash
# maven-dependency-plugin cannot unpack .aar files, so it only copies them and this script unzips them:
# each FILES_DIR/NAME.aar -> AARS_DIR/NAME/ (res/, AndroidManifest.xml, R.txt) and its classes -> CLASSES_DIR.
# usage: unpack-aars.sh FILES_DIR AARS_DIR CLASSES_DIR
set -euo pipefail
files=$1
aars=$2
classes=$3
command -v unzip >/dev/null || { echo "unzip not found: apt-get install -y unzip" >&2; exit 1; }
mkdir -p "$aars" "$classes"
shopt -s nullglob
for f in "$files"/*.aar; do
  name=$(basename "$f" .aar)
  dir=$aars/$name
  if [ -f "$dir/.unpacked" ] && [ ! "$f" -nt "$dir/.unpacked" ] && [ "$classes/.aars-unpacked" -nt "$dir/.unpacked" ]; then
    continue
  fi
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$f" -d "$dir"
  # aapt v1 does not know aapt2's <id name="x"/> shorthand
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  fi
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*' -d "$classes"
  done
  touch "$dir/.unpacked"
done
touch "$classes/.aars-unpacked"
