#!/usr/bin/env bash
# Unpacks the AARs, puts every library class (support-library names remapped to androidx) into
# target/classes, runs aapt for R and the resource apk, and writes Robolectric's config.
set -euo pipefail
BASE=$1 TARGET=$2 FRAMEWORK=$3 ASM_CP=$4
AAR=$TARGET/aar
mkdir -p "$AAR" "$TARGET/classes/com/android/tools" "$TARGET/generated-sources/aapt"
jars=()
for f in "$TARGET"/aar-files/*.aar; do
  name=$(basename "$f" .aar)
  dir=$AAR/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && unzip -qo "$f" 2>/dev/null || jar xf "$f")
  fi
  [ -f "$dir/classes.jar" ] && jars+=("$dir/classes.jar")
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && jars+=("$j"); done
done
for j in "$TARGET"/jetify-in/*.jar; do jars+=("$j"); done
stamp=$TARGET/jetify.stamp
if [ ! -f "$stamp" ]; then
  java -cp "$ASM_CP" "$BASE/build/Jetify.java" "$TARGET/classes" "${jars[@]}"
  touch "$stamp"
fi
res=(-S "$BASE/src/main/res")
pkgs=(com.valrorio.meridian)
for dir in "$AAR"/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx ca.senecacollege.navigate | sort -u | paste -sd:)
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --no-crunch -M "$BASE/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" -J "$TARGET/generated-sources/aapt" -F "$TARGET/resources.ap_"
echo "aapt: $(find "$TARGET/generated-sources/aapt" -name R.java | wc -l) R classes"
cat > "$TARGET/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$TARGET/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=ca.senecacollege.navigate
PROPS
