#!/usr/bin/env bash
# Called by Maven (generate-sources). Does what the Android Gradle plugin would:
#  - fetches Capacitor's Android core with npm pack,
#  - unpacks the AARs Maven copied to target/aars (classes -> target/classes, test-only ones -> target/test-extra),
#  - links app + library + Capacitor resources with aapt v1 into target/resources.apk and writes the library R classes,
#  - writes com/android/tools/test_config.properties so Robolectric uses that apk (binary resources).
set -euo pipefail
CAP_VERSION="${1:-6.2.1}"
cd "$(dirname "$0")"
B="$PWD"; T="$B/target"
FW=/usr/share/android-framework-res/framework-res.apk

for t in aapt unzip "$FW"; do
  command -v "$t" >/dev/null || [ -f "$t" ] || { echo "missing $t: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done

# Capacitor's Android core (not on Maven Central): sources, res, native-bridge.js
if [ ! -f "$T/capacitor/.done-$CAP_VERSION" ]; then
  rm -rf "$T/capacitor"; mkdir -p "$T/capacitor"
  (cd "$T/capacitor" && npm pack --silent "@capacitor/android@$CAP_VERSION" >/dev/null \
     && tar xzf "capacitor-android-$CAP_VERSION.tgz" && touch ".done-$CAP_VERSION")
fi
CAP="$T/capacitor/package/capacitor/src/main"

rm -rf "$T/aar" "$T/lib-res" "$T/app-res" "$T/merged-assets" "$T/test-extra" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/lib-res" "$T/merged-assets" "$T/test-extra" "$T/generated-sources/aapt" "$T/classes"

unpack_classes() { # aar-dir dest
  [ -f "$1/classes.jar" ] && unzip -qo "$1/classes.jar" -d "$2"
  for j in "$1"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  return 0
}

S_ARGS=(); PKGS=()
for aar in "$T"/aars/main/*.aar; do
  [ -f "$aar" ] || continue
  n=$(basename "$aar" .aar); d="$T/aar/$n"
  unzip -qo "$aar" -d "$d"
  unpack_classes "$d" "$T/classes"
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/merged-assets/"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 (Android 10) cannot read API 30+ qualifiers, <id name=..>, or android:lStar
    mkdir -p "$T/lib-res/$n"
    for rd in "$d"/res/*; do
      case "$(basename "$rd")" in *-v3[0-9]*) continue;; esac
      cp -r "$rd" "$T/lib-res/$n/"
    done
    find "$T/lib-res/$n" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/android:lStar/d' {} +
    S_ARGS+=(-S "$T/lib-res/$n")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # androidx.viewpager.R is a checked-in source file
    [ -n "$pkg" ] && [ "$pkg" != androidx.viewpager ] && PKGS+=("$pkg")
  fi
done
# AARs only the tests need (androidx.test monitor ...): their classes go on surefire's extra path
for aar in "$T"/aars/all/*.aar; do
  [ -f "$aar" ] || continue
  n=$(basename "$aar" .aar)
  [ -f "$T/aars/main/$n.aar" ] && continue
  unzip -qo "$aar" -d "$T/aar/$n"
  unpack_classes "$T/aar/$n" "$T/test-extra"
done

# app res + a public.xml that pins every id of the checked-in app R class
cp -r src/main/res "$T/app-res"
mkdir -p "$T/app-res/values"
grep -rhoE '<style[^>]*name="[^"]+"' src/main/res | sed -E 's/.*name="([^"]+)"/\1/' > "$T/style-names.txt" || true
awk -v stylefile="$T/style-names.txt" '
  BEGIN { while ((getline s < stylefile) > 0) { k = s; gsub(/\./, "_", k); st[k] = s }
          print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
  /class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
  /int [A-Za-z0-9_]+ *= *[0-9]+;/ {
    match($0, /int [A-Za-z0-9_]+/); n = substr($0, RSTART + 4, RLENGTH - 4)
    match($0, /= *[0-9]+/); v = substr($0, RSTART + 1, RLENGTH - 1) + 0
    if (t == "style" && (n in st)) n = st[n]
    printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, v }
  END { print "</resources>" }' src/main/java/com/ralranor/crmcalls/R.java > "$T/app-res/values/public.xml"

[ -d src/main/assets ] && cp -r src/main/assets/. "$T/merged-assets/"
cp -r "$CAP/assets/." "$T/merged-assets/"

EXTRA=$(printf '%s\n' "${PKGS[@]}" com.getcapacitor.android | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S "$T/app-res" "${S_ARGS[@]}" -S "$CAP/res" \
  -A "$T/merged-assets" -I "$FW" --extra-packages "$EXTRA" \
  -J "$T/generated-sources/aapt" -F "$T/resources.apk"
# the app's R is checked in with the same ids; keep that one
rm -f "$T/generated-sources/aapt/com/ralranor/crmcalls/R.java"

mkdir -p "$T/test-extra/com/android/tools"
cat > "$T/test-extra/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.apk
android_merged_assets=$T/merged-assets
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=com.ralranor.crmcalls
PROPS
