#!/usr/bin/env bash
# Copies the sources to build, unpacks AAR dependencies and runs Debian's aapt. Called by Maven (exec-maven-plugin, generate-sources).
#   $1 = project basedir. Expects target/aar-compile.txt and target/aar-test.txt (':'-separated .aar paths,
#   written by maven-dependency-plugin:build-classpath, in Maven's dependency order = dependents first).
# Produces:
#   target/classes/            <- classes.jar (+ libs/*.jar) of every compile-scope AAR
#   target/test-classes/       <- same for test-only AARs (androidx.test:monitor, ...)
#   target/generated-sources/r <- R.java for the app package and for every AAR package
#   target/android/resources.ap_ , target/android/assets/
#   target/test-classes/com/android/tools/test_config.properties (Robolectric binary resources)
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd)
T="$BASE/target"
FW="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
APP_PKG="${APP_PKG:-com.quatalio.rainrain}"
MANIFEST="$BASE/src/main/AndroidManifest.xml"
AAPT="${AAPT:-aapt}"

command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$T/aars" "$T/generated-sources/r" "$T/android" "$T/src-main"
# The sources javac and kotlinc compile: src/main/java less the files listed in scripts/excluded-sources.txt
mkdir -p "$T/src-main"; cp -r "$BASE/src/main/java/." "$T/src-main/"
grep -v '^\s*\(#\|$\)' "$BASE/scripts/excluded-sources.txt" | while read -r f; do rm -rf "$T/src-main/${f%/}"; done
mkdir -p "$T/aars" "$T/generated-sources/r" "$T/android/assets" "$T/classes" "$T/test-classes"

RES_ARGS=()
PKGS=()
declare -A SEEN_PKG=()

unjar() { # unzip a jar's classes. Keep META-INF/*.kotlin_module: kotlinc needs it to find top-level functions (core-ktx toUri)
  unzip -qqo "$1" -d "$2"
  rm -f "$2/module-info.class" "$2/META-INF/MANIFEST.MF"
}
# Debian's aapt (v1) rejects what aapt2 accepts: a declare-styleable child that references a framework attr
# WITH a format (<attr format="float" name="android:alpha"/>) is taken as a redefinition
# ("Attribute "android:alpha" has already been defined"). Strip the format from android:* references.
sanitize_res() { # $1 = res dir
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e \
    's/<attr\s+format="[^"]*"\s+name="(android:[^"]+)"/<attr name="$1"/g; s/<attr\s+name="(android:[^"]+)"\s+format="[^"]*"/<attr name="$1"/g'
}
unpack() { # $1 list file, $2 class dest, $3 = 1 if its res/ goes to aapt
  local list="$1" dest="$2" withres="$3" aar name d pkg j
  [ -s "$list" ] || return 0
  for aar in $(tr ':' '\n' < "$list"); do
    [ -n "$aar" ] || continue
    name=$(basename "$aar" .aar)
    d="$T/aars/$name"
    [ -d "$d" ] && continue       # already unpacked (compile list is a subset of test list)
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unjar "$d/classes.jar" "$dest"; fi
    for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unjar "$j" "$dest"; fi; done
    [ "$withres" = 1 ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then sanitize_res "$d/res"; RES_ARGS+=(-S "$d/res"); fi
    if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/android/assets/"; fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && [ -z "${SEEN_PKG[$pkg]:-}" ]; then SEEN_PKG[$pkg]=1; PKGS+=("$pkg"); fi
  done
}
unpack "$T/aar-compile.txt" "$T/classes" 1
unpack "$T/aar-test.txt" "$T/test-classes" 0

[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$T/android/assets/"
APP_RES=()
[ -d "$BASE/src/main/res" ] && APP_RES=(-S "$BASE/src/main/res")

# Packages the code imports R from besides the app package
PKGS+=(res)
EXTRA=$(IFS=:; echo "${PKGS[*]}")
# App res first: with several -S, the first (leftmost) wins; libraries follow in dependency order.
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FW" \
  "${APP_RES[@]}" "${RES_ARGS[@]}" \
  -A "$T/android/assets" \
  -J "$T/generated-sources/r" --extra-packages "$EXTRA" \
  -F "$T/android/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_assets=$T/android/assets
android_resource_apk=$T/android/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-res: $(echo "${RES_ARGS[@]}" | grep -o -- '-S' | wc -l) library res dirs, R for $APP_PKG + ${#PKGS[@]} packages"
