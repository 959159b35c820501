#!/usr/bin/env bash
# Unpacks the AndroidX AARs (classes into target/classes, test ones into target/test-classes)
# and runs Debian's aapt once over the app's and the libraries' resources: it writes R
# (target/generated-sources/r) and the compiled resources Robolectric loads (target/app-res.apk).
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/classes $T/test-classes $T/generated-sources/r
resdirs=() packages=()
unpack() { # aar, classes dir
  local aar=$1 out=$T/aar/x/$(basename "$1" .aar)
  mkdir -p "$out"; unzip -qo "$aar" -d "$out"
  [ -f "$out/classes.jar" ] && { unzip -qo "$out/classes.jar" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; }
  for j in "$out"/libs/*.jar; do [ -f "$j" ] && { unzip -qo "$j" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; }; done
  if [ -d "$out/res" ] && [ -s "$out/R.txt" ]; then
    # aapt v1 rejects a few AAR forms: <id name> in values, format= on android: attrs in styleables
    find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
    resdirs+=(-S "$out/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
  fi
}
for a in $T/aar/main/*.aar; do unpack "$a" $T/classes; done
for a in $T/aar/test/*.aar; do [ -f "$a" ] && unpack "$a" $T/test-classes; done
# every @+id of every res dir declared up front (forward references in library layouts)
ids=$T/aar/x/ids/values; mkdir -p $ids
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res $T/aar/x/*/res 2>/dev/null | sed 's#@+id/##' | sort -u \
    | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > $ids/ids.xml
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -S src/main/res "${resdirs[@]}" -S $T/aar/x/ids -I "$FRAMEWORK" \
  -J $T/generated-sources/r --extra-packages "$extra" -F $T/app-res.apk
