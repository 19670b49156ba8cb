#!/usr/bin/env bash
# Unpacks the AAR dependencies (copied to <target>/aar by maven-dependency-plugin) and runs Debian's
# aapt on the app's and the AARs' resources: R for every package, and the resource apk that
# Robolectric loads (named in test_config.properties).
# Usage: android-resources.sh <target dir> <manifest> <flavour res dir>
set -euo pipefail
target=$1 manifest=$2 flavour_res=$3
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
rm -rf "$target/aar-x"
res_args=() packages=()
for aar in "$target"/aar/*.aar; do
  dir="$target/aar-x/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  (cd "$dir" && unzip -qo "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # The old support library is there for Glide 3's classes only; its resources clash with androidx's.
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ $package != android.support.* ]]; then
    res_args+=(-S "$dir/res")
    packages+=("$package")
  fi
done

app_res=(-S src/main/res)
[ "$flavour_res" != "$PWD/src/main/res" ] && app_res=(-S "$flavour_res" -S src/main/res)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" "${app_res[@]}" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_custom_package=com.adobe.dps.viewer
PROPS
