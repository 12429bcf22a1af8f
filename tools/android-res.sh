#!/bin/bash
# Android resources and AAR classes for a plain Maven build, with Debian's aapt (v1).
#  1. unpacks every AAR in $AAR_FILES to $WORK/aar/<name>/ and its classes.jar (+ libs/*.jar)
#     into $CLASSES_DIR, which Maven puts on both the compile and the test class path
#  2. copies the app's manifest and res/ to $WORK and rewrites them and the AARs' res/ so that
#     aapt v1 accepts them (tools/fix-res-for-aapt1.pl)
#  3. aapt: R.java for the app package and every AAR package that has resources (-> $R_DIR),
#     and the resource apk (compiled manifest + resources.arsc + res/) Robolectric loads ($RES_APK)
# Environment (set by the pom):
#   FRAMEWORK_RES MANIFEST APP_RES [ASSETS] AAR_FILES WORK CLASSES_DIR R_DIR RES_APK [ANDROID_PACKAGE]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
for tool in aapt unzip perl; do
  command -v $tool >/dev/null || { echo "$tool not found: apt-get install aapt android-framework-res unzip perl" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# up to date? (nothing newer than the resource apk; 'mvn clean' always rebuilds)
inputs=("$AAR_FILES" "$MANIFEST" "$APP_RES" "$here")
[ -n "${ASSETS:-}" ] && [ -d "$ASSETS" ] && inputs+=("$ASSETS")
if [ -f "$RES_APK" ] && [ -d "$R_DIR" ] && [ -d "$CLASSES_DIR/androidx" ] &&
   [ -z "$(find "${inputs[@]}" -newer "$RES_APK" -print -quit)" ]; then
  echo "android resources up to date"; exit 0
fi

rm -rf "$WORK" "$R_DIR" "$RES_APK"
mkdir -p "$WORK/aar" "$R_DIR" "$CLASSES_DIR" "$(dirname "$RES_APK")"
cp -r "$APP_RES" "$WORK/res"
res_args=(-S "$WORK/res")     # first -S wins: the app's resources override the libraries'
pkgs=()
shopt -s nullglob
for aar in "$AAR_FILES"/*.aar; do
  lib="$WORK/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$lib"
  for jar in "$lib/classes.jar" "$lib"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$CLASSES_DIR"
  done
  if [ -d "$lib/res" ] && [ -n "$(find "$lib/res" -type f -print -quit)" ]; then
    res_args+=(-S "$lib/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n1)")
  fi
done
rm -f "$CLASSES_DIR/META-INF/MANIFEST.MF"
perl "$here/fix-res-for-aapt1.pl" "$FRAMEWORK_RES" --manifest "$MANIFEST" "$WORK/AndroidManifest.xml" \
  "$WORK/res" "$WORK"/aar/*/res

asset_args=()
[ -n "${ASSETS:-}" ] && [ -d "$ASSETS" ] && asset_args=(-A "$ASSETS")
aapt package -f -m --auto-add-overlay \
  -M "$WORK/AndroidManifest.xml" -I "$FRAMEWORK_RES" "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$R_DIR" -F "$RES_APK"
# aapt writes ~2 MB of javadoc per R.java (one per package); dropping it halves javac's time
find "$R_DIR" -name R.java -print0 | xargs -0 perl -0pi -e 's|/\*\*.*?\*/\n?||gs'
