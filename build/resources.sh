#!/usr/bin/env bash
# Called by Maven (generate-sources): unzips each AAR's classes into target/classes (test AARs into
# target/test-classes), copies their resources patched for aapt v1, and links all resources with aapt
# into target/fenmedex.ap_ plus the libraries' R.java files. The app's own R.java stays in src/main/java.
set -euo pipefail
T=target; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/aar-res/ids/values" "$T/generated-sources/r"
pkgs=(); ids=()
for kind in main test; do
  out=$T/classes; [ "$kind" = test ] && out=$T/test-classes
  for aar in "$T"/aars/$kind/*.aar; do
    name=$(basename "$aar" .aar); dir=$T/aar/$name
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    [ "$kind" = test ] && continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      cp -r "$dir/res" "$T/aar-res/$name"
      find "$T/aar-res/$name" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    fi
    if [ -s "$dir/R.txt" ]; then
      pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
      ids+=($(awk '$2 == "id" {print $3}' "$dir/R.txt"))
    fi
  done
done
{ echo '<resources>'; printf '%s\n' "${ids[@]}" | sort -u | sed 's#.*#  <item type="id" name="&"/>#'; echo '</resources>'; } \
  > "$T/aar-res/ids/values/ids.xml"
res=(-S src/main/res)
for d in "$T"/aar-res/*; do res+=(-S "$d"); done
aapt package -f -m --auto-add-overlay --non-constant-id -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  "${res[@]}" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -I "$FW" -F "$T/fenmedex.ap_"
rm -f "$T/generated-sources/r/biz/fenmedex/client/R.java"
