#!/usr/bin/env bash
# Compiles the app's resources with those of its AAR dependencies through Debian's aapt, and puts the
# AARs' classes in target/classes: Maven resolves AARs but puts them on no class path.
# The R classes of the AARs' packages are generated; the app's own R.java stays hand-written.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar target/aapt target/generated-sources/aapt
mkdir -p target/aar target/aapt target/assets target/classes target/generated-sources/aapt
res=(-S src/main/res)
packages=()
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] || continue
  # aapt 1 does not know the <id name="x"/> shorthand.
  find "$dir/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/aapt -F target/aapt/resources.apk
rm target/generated-sources/aapt/com/example/jrmouse/R.java
