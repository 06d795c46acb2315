#!/usr/bin/env bash
# Build steps for the Android parts, run from build/android.xml:
#   unpack    - unzip each AAR (target/aars) into target/aar/<name>, rewriting the two resource
#               spellings that Debian's aapt v1 rejects
#   resources - put every AAR's classes in target/classes, make R (target/generated-sources/r) and
#               the resources apk with aapt, and tell Robolectric where they are
set -euo pipefail
step=$1 target=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
case $step in
unpack)
  rm -rf "$aar" && mkdir -p "$aar"
  for f in "$target"/aars/*.aar; do
    d=$aar/$(basename "$f" .aar)
    unzip -oq "$f" -d "$d"
    [ -d "$d/res" ] || continue
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  done
  ;;
resources)
  mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
  res=() pkgs=()
  for d in "$aar"/*/; do
    [ -f "$d/classes.jar" ] && unzip -oq "$d/classes.jar" -d "$target/classes"
    if [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
  assets=()
  [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
  aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
  cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.torratix.pronavangler
PROPS
  ;;
esac
