#!/usr/bin/env bash
# 1. unpacks every AAR copied by maven-dependency-plugin (target/aar/{main,test}/*.aar)
# 2. explodes their classes.jar (+ libs/*.jar) into target/classes (main) / target/test-classes (test)
# 3. packages src/main/res (+ the res/ of every main AAR) into target/app.ap_ with Debian's aapt,
#    and generates R.java for the AAR library packages only (the app's own R.java is hand-written).
set -euo pipefail
BASEDIR=${1:-$(pwd)}
TARGET=${2:-$BASEDIR/target}
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    echo "[android-prepare] installing aapt + android-framework-res with apt-get" >&2
    apt-get update -q >/dev/null && DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res >/dev/null
  else
    echo "[android-prepare] need: apt-get install aapt android-framework-res" >&2; exit 1
  fi
fi
FW_ATTRS=$TARGET/aar/framework-attrs.txt
mkdir -p "$TARGET/aar"
aapt dump resources "$FRAMEWORK_RES" 2>/dev/null | sed -n 's#.*android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$FW_ATTRS"

for scope in main test; do
  case $scope in main) CLASSES=$TARGET/classes;; test) CLASSES=$TARGET/test-classes;; esac
  mkdir -p "$CLASSES"
  for f in "$TARGET"/aar/$scope/*.aar; do
    [ -e "$f" ] || continue
    d=${f%.aar}
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$f")
    # aapt (v1) does not know the <id name="x"/> shorthand that aapt2-built AARs use
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)">[[:space:]]*</id>#<item type="id" name="\1"/>#g' {} +
      # Debian's framework-res.apk is API 29: drop references to android: attrs it does not define
      # (e.g. androidx.core's <attr name="android:lStar"/>, API 31) or aapt fails.
      for a in $(grep -rhoE '(<attr|<item) name="android:[A-Za-z0-9_]+"' "$d/res" --include='*.xml' | sed -E 's/.*android:([A-Za-z0-9_]+)"/\1/' | sort -u); do
        if ! grep -qx "$a" "$FW_ATTRS"; then
          echo "[android-prepare] $(basename "$d"): dropping android:$a (not in framework-res)" >&2
          find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E "/<attr name=\"android:$a\"[[:space:]]*\/>/d; /<item name=\"android:$a\">.*<\/item>/d" {} +
        fi
      done
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then (cd "$CLASSES" && jar xf "$j"); fi
    done
  done
  rm -f "$CLASSES/META-INF/MANIFEST.MF"
done

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
GEN=$TARGET/generated-sources/aapt
rm -rf "$GEN"; mkdir -p "$GEN" "$TARGET/assets"
RES_ARGS=(-S "$BASEDIR/src/main/res")
EXTRA=()
for aar in "$TARGET"/aar/main/*/; do
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then RES_ARGS+=(-S "$aar/res"); fi
  if [ -s "$aar/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && EXTRA+=("$pkg")
  fi
done
ASSETS_ARGS=()
[ -d "$BASEDIR/src/main/assets" ] && ASSETS_ARGS=(-A "$BASEDIR/src/main/assets")
EXTRA_JOINED=$(IFS=:; echo "${EXTRA[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${RES_ARGS[@]}" "${ASSETS_ARGS[@]}" \
  -I "$FRAMEWORK_RES" -F "$TARGET/app.ap_" -J "$GEN" \
  ${EXTRA_JOINED:+--extra-packages "$EXTRA_JOINED"}
# the app's own R is hand-written in src/main/java: drop aapt's copy
rm -f "$GEN/${APP_PKG//.//}/R.java"
echo "[android-prepare] wrote $TARGET/app.ap_ ; library R classes for: ${EXTRA[*]}"
