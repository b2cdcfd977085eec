#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes into target/classes, resources beside them) and runs
# Debian's aapt once over the app's and the libraries' resources: it writes R for every package
# and the resource apk that Robolectric loads. Called by the pom (maven-antrun) in generate-sources.
set -euo pipefail
base=$1 target=$2 framework=$3
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
unpack() { # aar folder, classes folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    if [ "$1" != "$target/aar-files" ] && [ -e "$target/aar-files/$(basename "$aar")" ]; then continue; fi
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack "$target/aar-files" "$target/classes"
unpack "$target/test-aar-files" "$target/test-classes"
res=(-S "$base/src/main/res") packages=()
for dir in "$target"/aar/*/; do
  if [ -d "$dir/res/values" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' -e 's/android:lStar="[^"]*"//g' {} +
  fi
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
  ${extra:+--extra-packages "$extra"} -F "$target/resources.ap_" "${assets[@]}"
