#!/usr/bin/env bash
# Android side of the Maven build (generate-sources): Maven puts no AAR on a class path, so this
# unpacks each AAR's classes into the output folders, runs Debian's aapt 1 over the project's and
# the AARs' resources (R classes + resource package) and writes Robolectric's test config.
# Usage: android-build.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/android
stamp=$work/.stamp

# Skip when nothing this step reads changed since the last run.
if [ -f "$stamp" ] && [ -z "$(find "$target/aars" "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$0" \
    -newer "$stamp" -print -quit 2>/dev/null)" ]; then
  exit 0
fi

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$work"
mkdir -p "$work/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/aar/$name
  unzip -qo "$aar" -d "$dir"
  if [ -f "$target/aars/main/$name.aar" ]; then out=$target/classes; else out=$target/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 rejects two aapt2 forms: <id name=".."/> and the API 31 attribute android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#"android:lStar"#"android_lStar"#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# Robolectric reads the manifest inside the resource package, so aapt is given the test manifest:
# the main one plus ComponentActivity, which createComposeRule() starts.
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true" android:theme="@android:style/Theme.Material.Light.NoActionBar"/></application>#' \
  "$base/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$work/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$target/generated-sources/r" -F "$work/resources.ap_"

# Robolectric finds the app through this file.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$work/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_custom_package=me.didit.sdk
PROPS
touch "$stamp"
