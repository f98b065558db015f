#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, and makes R and the resource package with aapt
# (one call, so the ids in R match the package that Robolectric loads).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
res_args=() packages=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for aar in $T/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ $kind = test ] && [ -e $T/aars/main/$name.aar ] && continue
    dir=$T/aar/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ $kind = main ] || continue
    if [ -d "$dir/res" ]; then
      # aapt1 does not read <id name="x"/>
      { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "io.qualetor.kycamera:io.qualetor.otgcamera${packages[*]:+:${packages[*]}}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${res_args[@]}" -A src/main/assets --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.bradario.zooscope.zooscope
PROPS
