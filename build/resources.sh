#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes into the class path, res/ for aapt), then builds R and
# the resource APK with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
o=${1:-$t}  # where R and the resource APK go
mkdir -p $t/classes $t/aar-classes $t/test-aar-classes $o/generated-sources/r $t/aar
unpack() { # aar, classes dir
  local n; n=$(basename "$1" .aar); local d=$t/aar/$n
  if [ ! -d "$d" ] || [ "$1" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$OLDPWD/$1")
    if [ -f "$d/classes.jar" ]; then (cd "$2" && jar xf "$OLDPWD/$d/classes.jar"); fi
    if [ -d "$d/res/values" ]; then sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d"/res/values/*.xml; fi
    rm -rf "$2/META-INF"
  fi
}
res=(); pkgs=()
for a in $t/aars/*.aar; do
  unpack "$a" $t/aar-classes
  d=$t/aar/$(basename "$a" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for a in $t/test-aars/*.aar; do [ -e "$a" ] && unpack "$a" $t/test-aar-classes; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J $o/generated-sources/r -F $o/resources.ap_
cp -r $t/aar-classes/. $t/classes/
