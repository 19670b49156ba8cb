#!/usr/bin/env bash
# Unpacks the AAR dependencies (copied to <target>/aar by maven-dependency-plugin) and runs Debian's
# aapt on the app's and the AARs' resources: R for every package, and the resource apk that
# Robolectric loads (named in test_config.properties).
# A flavour (src/<flavour>) overlays its res/ on the main resources, and the activities its
# AndroidManifest.xml (if it has one) declares replace the main manifest's; its launcher is then the
# only one.
# Usage: android-resources.sh <target dir> <flavour: main or a folder under src/>
set -euo pipefail
target=$1 flavour=$2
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

manifest=$PWD/src/main/AndroidManifest.xml
app_res=(-S src/main/res)
if [ "$flavour" != main ]; then
  app_res=(-S "src/$flavour/res" -S src/main/res)
fi
if [ "$flavour" != main ] && [ -f "src/$flavour/AndroidManifest.xml" ]; then
  manifest=$target/AndroidManifest.xml
  python3 - src/main/AndroidManifest.xml "src/$flavour/AndroidManifest.xml" "$manifest" <<'MERGE'
import sys, xml.etree.ElementTree as ET
A = '{http://schemas.android.com/apk/res/android}'
ET.register_namespace('android', A[1:-1])
main, flavour = ET.parse(sys.argv[1]), ET.parse(sys.argv[2])
app = main.getroot().find('application')
for activity in app.iter('activity'):
    for intent_filter in activity.findall('intent-filter'):
        for category in intent_filter.findall('category'):
            if category.get(A + 'name') == 'android.intent.category.LAUNCHER':
                activity.remove(intent_filter)
for activity in flavour.getroot().find('application').findall('activity'):
    for i, old in enumerate(list(app)):
        if old.get(A + 'name') == activity.get(A + 'name'):
            app.remove(old)
            app.insert(i, activity)
main.write(sys.argv[3], encoding='utf-8', xml_declaration=True)
MERGE
fi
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
