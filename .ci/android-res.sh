#!/bin/bash
# Called by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to target/aar/{main,test}, links all resources with aapt into
# target/resources.ap_, compiles R into target/classes and writes Robolectric's config.
set -euo pipefail
T=$PWD/target
X=$T/aar/x
R=$T/generated-sources/r
rm -rf "$X" "$R"
mkdir -p "$X" "$R" "$T/manifest" "$T/classes" "$T/test-classes/com/android/tools"
res=()
pkgs=()
for scope in main test; do
    out=$T/classes
    [ $scope = test ] && out=$T/test-classes
    for aar in "$T/aar/$scope"/*.aar; do
        d=$X/$scope-$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qqo "$jar" -d "$out"
        done
        [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
        # aapt v1 with the API 29 framework: no android:lStar, no system_* colours, no <id/> shorthand
        { grep -rl '@android:color/system_' "$d/res" || true; } | xargs -r -n1 dirname | xargs -r rm -rf
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' \
            -e '/android:lStar/d' \
            -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' {} +
        res+=(-S "$d/res")
    done
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
# the manifest for tests also declares ComponentActivity (as ui-test-manifest does) for createComposeRule()
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    &#' \
    src/main/AndroidManifest.xml > "$T/manifest/AndroidManifest.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx 'id.welnevio.v2026' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$T/manifest/AndroidManifest.xml" -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$R" --extra-packages "$extra" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$R" -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=id.welnevio.v2026\n' \
    "$T/manifest/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
