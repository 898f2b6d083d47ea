#!/usr/bin/env bash
# Unpacks the AAR libraries, makes R with Debian's aapt v1 and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "aapt and $FW are needed: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf $T/aar $T/generated-sources/r $T/merged-assets
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/merged-assets $T/generated-test-resources/aapt/com/android/tools
resargs=(); pkgs=()
unpack() { # $1 aar, $2 class dir
    local d=$T/aar/$(basename "$1" .aar)
    mkdir -p "$d" && unzip -qq -o "$1" -d "$d"
    [ -f "$d/classes.jar" ] && { unzip -qq -o "$d/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && { unzip -qq -o "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 cannot take some aapt2-era forms
        find "$d/res" -name '*.xml' -exec perl -0pi -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g; s#<attr format="[^"]*" name="(android:[^"]+)"\s*/>#<attr name="$1"/>#g; s#\@id/#\@+id/#g' {} +
        resargs+=(-S "$d/res")
        if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
    fi
    [ -d "$d/assets" ] && cp -r "$d/assets/." $T/merged-assets/ || true
}
for a in $T/aar-files/main/*.aar; do [ -f "$a" ] && unpack "$a" $T/classes; done
for a in $T/aar-files/test/*.aar; do
    [ -f "$a" ] && [ ! -f "$T/aar-files/main/$(basename "$a")" ] && unpack "$a" $T/test-classes
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/merged-assets/
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
    -A $T/merged-assets -I "$FW" -J $T/generated-sources/r -F $T/resources.ap_ ${extra:+--extra-packages "$extra"}
cat > $T/generated-test-resources/aapt/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.rennerix.mtrade.grinfeld.roman
P
