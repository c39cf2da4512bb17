#!/usr/bin/env bash
# Android "mini-AGP" for Maven: run by exec-maven-plugin at generate-sources.
# Inputs: target/android/aars/*.aar (copied by maven-dependency-plugin at initialize),
#         src/main/{AndroidManifest.xml,res,assets}, Capacitor from node_modules.
# Outputs: target/android/gen (R.java), target/android/resources.ap_ (res + assets),
#          AAR classes in target/classes, target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd); TARGET=${2:-$BASE/target}
OUT=$TARGET/android; APP=$BASE/src/main
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FRAMEWORK_RES ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
cd "$BASE"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
CAP=$BASE/node_modules/@capacitor/android/capacitor/src/main

rm -rf "$OUT/aar" "$OUT/gen" "$OUT/assets" "$OUT/resources.ap_"
mkdir -p "$OUT/aar" "$OUT/gen" "$OUT/assets" "$TARGET/classes"

RES=(-S "$APP/res" -S "$CAP/res")
PKGS=(com.getcapacitor.android)
for aar in "$OUT"/aars/*.aar; do
  d=$OUT/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  # classes.jar (+ libs/*.jar) -> target/classes, i.e. onto the compile and test class paths
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$TARGET/classes" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
  done
  if [ -d "$d/res" ]; then
    rm -rf "$d"/res/*-v3[0-9]*                          # API 30+ qualifiers: framework-res.apk is API 29
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +       # aapt2-only <id/> syntax; API-31 attr
    RES+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # an R class is needed only for packages whose classes reference it
  if [ -n "$pkg" ] && [ "$(unzip -p "$d/classes.jar" | grep -ac "${pkg//.//}/R\\\$")" != 0 ]; then PKGS+=("$pkg"); fi
done

cp -r "$CAP/assets/." "$OUT/assets/"
[ -d "$APP/assets" ] && cp -r "$APP/assets/." "$OUT/assets/"

# foregroundServiceType="specialUse" is an API-34 flag that API-29 aapt rejects in any form; Robolectric
# reads the original manifest (test_config.properties), aapt a copy without it
sed 's/android:foregroundServiceType="specialUse"//' "$APP/AndroidManifest.xml" > "$OUT/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$OUT/AndroidManifest.xml" "${RES[@]}" -A "$OUT/assets" -I "$FRAMEWORK_RES" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$OUT/gen" -F "$OUT/resources.ap_"

# ColorStateListItem_android_lStar was dropped above (no android:lStar in API 29);
# alias it to the app-namespace lStar index so androidx.core's ColorStateListInflaterCompat links.
find "$OUT/gen" -name R.java -exec sed -i -E \
  's/^(\s*)public static final int ColorStateListItem_lStar\s*=\s*([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +


mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$APP/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
PROPS
echo "android-prep: ${#PKGS[@]} R packages, $(ls "$OUT"/aars/*.aar | wc -l) AARs"
