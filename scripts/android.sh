#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here: links the resources of the app, the stand-ins
# and the AARs that pom.xml unpacked with Debian's aapt (the R classes and the resource APK that
# Robolectric reads), and builds the native key stand-in.
set -euo pipefail
target=$1
aar=$2
root=$(cd "$(dirname "$0")/.." && pwd)
res=(-S "$root/src/main/res" -S "$root/stubs/res")
pkgs=com.pritelio.ate:com.tianxi.txsdk

for d in "$aar"/*/; do
  [ "$d" = "$aar/monitor/" ] && continue
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    # aapt 10 does not take <id name=".."/> in values
    [ -d "$d/res/values" ] && sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$d"/res/values/*.xml
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs=$pkgs:$pkg
done

gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$root/stubs/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$pkgs"

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  "$root/stubs/native/public_keys.c" -o "$target/native/libpublic_keys.so"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/stubs/assets
android_custom_package=vn.aet.chienbinh.thanvuc.mu
PROPS
