#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied every
# AAR dependency (direct and transitive, any scope) to target/aar/. Arguments: basedir, target dir.
#  1. unzips each AAR and merges its classes.jar (and libs/*.jar) into target/classes, which is
#     on both the compile and the test class path;
#  2. aapt: R.java for the app and for every AAR's package (into target/generated-sources/r,
#     which the pom adds as a source root), plus a binary resource apk target/resources.ap_;
#  3. writes com/android/tools/test_config.properties, which Robolectric reads from the test
#     class path to find the manifest, the resource apk and the package.
set -euo pipefail
base=$1 target=$2
manifest=$base/src/main/AndroidManifest.xml
gen=$target/generated-sources/r
command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] ||
  { echo "need Debian's aapt: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

app_pkg=$(pkg_of "$manifest")
res_args=(-S "$base/src/main/res")
pkgs=()
mkdir -p "$target/classes" "$gen" "$target/test-classes/com/android/tools"
for f in "$target"/aar/*.aar; do
  d=${f%.aar}
  rm -rf "$d"
  unzip -qo "$f" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  p=$(pkg_of "$d/AndroidManifest.xml")
  if [ -n "$p" ] && [ "$p" != "$app_pkg" ]; then pkgs+=("$p"); fi
done

aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$gen" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$app_pkg
PROPS
