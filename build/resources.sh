#!/usr/bin/env bash
# Unpacks the served AARs, puts their classes on the class path, and packages the app's
# resources with Debian's aapt into the resource package that Robolectric reads.
# Run by Maven (antrun) at generate-sources; needs the packages aapt and android-framework-res.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res_args=() pkgs=()
unpack() { # $1: the AAR, $2: where its classes go
  local name dir
  name=$(basename "$1" .aar); dir="$T/aar/$name"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
  [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
  local pkg
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # the old support libraries repeat androidx's resources under the same names: their R comes
  # from androidx's
  [[ -d $dir/res && $pkg != android.support.* && $pkg != android.arch.* ]] && res_args+=(-S "$dir/res")
  # androidx.cardview keeps the R class that the sources hold
  [[ -n $pkg && $pkg != androidx.cardview ]] && pkgs+=("$pkg")
  return 0
}
for a in "$T"/aars/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aars/test/*.aar; do unpack "$a" "$T/test-classes"; done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -A stubs/assets \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.telmevik.floatingnotekeeper
PROPS
