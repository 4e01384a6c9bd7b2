#!/usr/bin/env bash
# Prepares the Android parts of the Maven build (called by pom.xml in generate-sources):
#  - unpacks the AARs that dependency:copy-dependencies copied: classes.jar (and libs/*.jar) into the class output,
#    res/ into aapt;
#  - copies src/main/java and stubs/java into <build>/src, less the files listed in the excludes file;
#  - runs Debian's aapt: R.java for com.aldatix, com.aldatix.library and every AAR package, and the resource apk;
#  - writes Robolectric's test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
build=$1; excludes=$2
framework=/usr/share/android-framework-res/framework-res.apk
cd "$root"
mkdir -p "$build/aars" "$build/classes" "$build/gen-r" "$build/test-config/com/android/tools"

packages=com.aldatix.library
resdirs=()
for aar in "$build"/aar-files/*.aar; do
  dir="$build/aars/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$build/classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$build/classes"; done
    # what Debian's aapt (v1) rejects in newer AAR resources
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's/<attr name="(android:[A-Za-z]+)" format="[^"]*"/<attr name="\1"/g' \
        -e 's/<attr format="[^"]*" name="(android:[A-Za-z]+)"/<attr name="\1"/g' \
        -e 's/<id name="([^"]+)"( *)\/>/<item type="id" name="\1"\2\/>/g' {} +
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done

# framework-res.apk is API 29: a tiny package 'android' declares attr lStar (API 31), which newer AARs use.
if [ ! -f "$build/lstar.apk" ]; then
  mkdir -p "$build/lstar/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$build/lstar/AndroidManifest.xml"
  cat > "$build/lstar/res/values/public.xml" <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x0101055b"/></resources>
XML
  aapt package -f -x -M "$build/lstar/AndroidManifest.xml" -S "$build/lstar/res" -F "$build/lstar.apk"
fi

rm -rf "$build/src" && mkdir -p "$build/src"
cp -r src/main/java/. "$build/src/"
[ -d stubs/java ] && cp -r stubs/java/. "$build/src/"
if [ -f "$excludes" ]; then
  while read -r pattern; do
    pattern=${pattern%%#*}; pattern=$(echo "$pattern" | xargs)
    [ -n "$pattern" ] && (cd "$build/src" && rm -rf $pattern)
  done < "$excludes"
fi

rm -rf "$build/gen-r" && mkdir -p "$build/gen-r"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" "${assets[@]}" \
  -I "$framework" -I "$build/lstar.apk" --extra-packages "$packages" -J "$build/gen-r" -F "$build/resources.ap_"

cat > "$build/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.aldatix
PROPS
