#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): puts the AARs' classes where javac and surefire
# see them, links the app's, Capacitor's and the AARs' resources with Debian's aapt, and tells
# Robolectric where the linked app is (com/android/tools/test_config.properties).
set -euo pipefail
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/aar" "$T/assets" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

# Classes: each AAR's classes.jar and libs/*.jar, and each plain jar, unpacked into target/classes.
if [ ! -f "$T/aar/.unpacked" ]; then
  for file in "$T"/deps/*; do
    name=$(basename "$file")
    case "$name" in
      *.aar)
        unzip -qo "$file" -d "$T/aar/${name%.aar}"
        for jar in "$T/aar/${name%.aar}"/classes.jar "$T/aar/${name%.aar}"/libs/*.jar; do
          [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/*.SF' 'META-INF/*.RSA'
        done ;;
      *.jar)
        unzip -qo "$file" -d "$T/classes" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/*.SF' 'META-INF/*.RSA' ;;
    esac
  done
  # aapt v1 reads ids only as <item type="id">, and API 29's framework has no android:lStar: the
  # styleable keeps a local attr of the same R field name (ColorStateListItem_android_lStar).
  find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  touch "$T/aar/.unpacked"
fi

# Resources: the app's first (it takes precedence), then Capacitor's, then each AAR's.
resources=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for dir in "$T"/aar/*/; do
  [ -d "$dir/res" ] && resources+=(-S "$dir/res")
  package=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$package" ] && packages="$packages:$package"
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$T/assets/"
done
cp -r "$CAP/assets/." "$T/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" -I "$FRAMEWORK" \
  --extra-packages "$packages" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The committed R.java is the app's R class; library R classes stay.
rm -f "$T/generated-sources/r/com/solrivo/velmeria/label/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.solrivo.velmeria.label
PROPERTIES
