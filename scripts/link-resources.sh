#!/usr/bin/env bash
# Maven's generate-sources step for this Android app (see pom.xml):
#  - unpacks every AAR that Maven copied to target/aars and puts its classes where javac and the tests see them;
#  - runs Debian's aapt over src/main/res, src/main/assets and every AAR's res, making R for the
#    app and for each library package, and the resource package that Robolectric loads;
#  - tells Robolectric where that package, the manifest and the assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install -y aapt android-framework-res" >&2; exit 1; }

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=()
packages=()
for file in "$target"/aars/*.aar; do
  aar=${file%.aar}/
  [ -d "$aar" ] || (mkdir -p "$aar" && cd "$aar" && jar xf "../$(basename "$file")")
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && jar xf "../../$jar")
  done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -0 '' \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  ${extra:+--extra-packages "$extra"}

root=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$root/$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
EOF
