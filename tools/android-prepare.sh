#!/bin/bash
# 1) unzip each AAR copied by maven-dependency-plugin (target/aar-files, target/test-aar-files)
#    and put its classes.jar + libs/*.jar into target/classes (test AARs: target/test-classes);
# 2) compile app res + every AAR's res with Debian's aapt (aapt1, Android 10), generating R.java
#    for the app package and for each AAR package that has resources (except androidx.cardview,
#    whose R is hand-given in src/main/java), plus target/resources.ap_;
# 3) write the Robolectric test_config.properties that points at resources.ap_;
# 4) gather the sources both compilers read into target/app-src: src/main/java and stubs/java,
#    less the files tools/left-out.txt names (one a line: the path, then the gap that keeps it out).
set -euo pipefail
BASE=$1
T=$BASE/target
AARS=$T/aars
GEN=$T/generated-sources/r
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }

# AGP-written values.xml use a little aapt2-only syntax that aapt1 rejects: rewrite it in the unpacked copy.
aapt1_compat() {
  [ -d "$1/res" ] || return 0
  find "$1/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
  # aapt1 does not accept a forward @id/x to an @+id/x later in the same file
  find "$1/res" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}
unpack() { # $1 = dir of .aar files, $2 = unpack root, $3 = classes dest
  mkdir -p "$2" "$3"
  for d in "$2"/*/; do  # unpacked AARs whose .aar is gone (version changed)
    [ -d "$d" ] && [ ! -e "$1/$(basename "$d").aar" ] && rm -rf "$d"
  done
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=$2/$(basename "$f" .aar)
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
      aapt1_compat "$d"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$3"; fi
    done
  done
}
unpack "$T/aar-files" "$AARS" "$T/classes"
unpack "$T/test-aar-files" "$T/test-aars" "$T/test-classes"

rm -rf "$T/app-src"; mkdir -p "$T/app-src"
for s in "$BASE/src/main/java" "$BASE/stubs/java"; do [ -d "$s" ] && cp -r "$s/." "$T/app-src/"; done
sed -n 's#^src/main/java/\([^ :]*\).*#\1#p; s#^stubs/java/\([^ :]*\).*#\1#p' "$BASE/tools/left-out.txt" | (cd "$T/app-src" && xargs -r rm -f)

rm -rf "$GEN"; mkdir -p "$GEN" "$BASE/src/main/assets"
args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$AARS"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  # the old support library's res (support-compat 28, under material-calendarview) are the pre-androidx copies of
  # androidx core's, with attr formats aapt1 calls incompatible: left out; its R still gets every name, from core's
  case $(basename "$d") in com.android.support.*) ;; *)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi ;; esac
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && [ "$pkg" != com.ixrevio.android ]; then pkgs+=("$pkg"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
echo "aapt: $(( ${#args[@]} / 2 )) res dirs; extra packages: $extra"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -A "$BASE/src/main/assets" "${args[@]}" \
  -I "$FW" -J "$GEN" --extra-packages "$extra" \
  -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_resources=$BASE/src/main/res
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.ixrevio.android
P
echo "aapt: R files: $(find "$GEN" -name R.java | wc -l)"
# The libraries' R classes (~80 MB of source) are compiled here, again only when the resources changed,
# so that kotlinc and javac parse only the app's R.
mapfile -t libr < <(find "$GEN" -name R.java ! -path "*/com/ixrevio/android/R.java")
sum=$(md5sum < "$GEN/com/ixrevio/android/R.java")
if [ "$sum" != "$(cat "$T/lib-r.md5" 2>/dev/null)" ]; then
  javac -nowarn -d "$T/classes" "${libr[@]}" && echo "$sum" > "$T/lib-r.md5"
fi
rm -f "${libr[@]}"
