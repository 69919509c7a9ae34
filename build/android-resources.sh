#!/usr/bin/env bash
# Unpacks the library AARs (classes onto the class path, resources beside the app's), then has
# Debian's aapt make R for the app and its libraries and the resource package Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target; aars=$t/aars
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res_args=(); packages=()
for aar in $aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$aars/$name
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && jar xf "../$name.aar")
  # test-only libraries (Robolectric's) go to the test class path
  case $name in *.monitor|*.espresso-idling-resource) out=$t/test-classes;; *) out=$t/classes;; esac
  if [ -f "$dir/classes.jar" ]; then (cd "$out" && jar xf "$OLDPWD/$dir/classes.jar"); rm -rf "$out/META-INF"; fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
base=$(pwd)/$t
mkdir -p $t/classes/com/android/tools
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_resource_apk=$base/resources.ap_
android_custom_package=com.dorbevia.gcuflashingapp
PROPS
