#!/usr/bin/env bash
# Unpacks the AndroidX AARs into the class path and generates R with Debian's aapt.
# Usage: scripts/resources.sh <build dir> <R source dir>
set -euo pipefail
out=$1 gen=$2
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$gen"
res=() pkgs=com.lorvito.sheduler:com.app.lgtregistration
for aar in "$out"/dependency/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
  fi
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -J "$gen" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$(realpath "$out/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.app.realtimetracker
END
