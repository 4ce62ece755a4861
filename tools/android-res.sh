#!/usr/bin/env bash
# Android part of the Maven build (no Gradle, no Android SDK). Run by exec-maven-plugin in
# generate-sources, after maven-dependency-plugin has copied every resolved AAR to target/aars/.
# Needs the Debian packages aapt, android-framework-res and unzip, and the JDK's javac.
#  - unzips each AAR to target/aar/<name>/ and puts its classes.jar + libs/*.jar into target/classes
#    (Maven puts no AAR on a class path; target/classes is on both the compile and test class path)
#  - aapt (v1) compiles src/main/res with every AAR's res/ against Debian's API 29 framework-res.apk
#    into target/resources.ap_ (resources, manifest, src/main/assets) for Robolectric, and R.java
#    for the app plus one per library package; javac compiles those straight into target/classes
#    (tens of MB of source: kept away from kapt, kotlinc and maven-compiler)
#  - writes com/android/tools/test_config.properties, which Robolectric's binary resource mode reads
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
out=$root/target
app_package=com.tornelia.icedroidplus.core

rm -rf "$out/aar" "$out/r-src"
mkdir -p "$out/aar" "$out/r-src" "$out/classes" "$out/test-classes/com/android/tools"

res_args=(-S src/main/res)
assets_args=()
if [ -d src/main/assets ]; then assets_args=(-A src/main/assets); fi # git keeps no empty folder
packages=()
for f in "$out"/aars/*.aar; do
  d=$out/aar/$(basename "$f" .aar)
  unzip -q "$f" -d "$d"
  rm "$f" # copied afresh by the next build, so a changed version never leaves a stale AAR behind
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes"; fi
  done
  # a library with symbols in R.txt has code that reads an R class of its own package
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
  if [ -n "$(find "$d/res" -type f 2>/dev/null | head -n1)" ]; then
    # aapt v1 rejects three things that AARs built with aapt2 contain: <id name=".."/> in values,
    # format="" on a framework attr inside <declare-styleable> (constraintlayout), and a layout
    # using @id/x before its @+id/x (material): rewrite them to forms aapt v1 accepts
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:([^"]*)"#<attr name="android:\1"#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$d/res")
  fi
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" \
  "${assets_args[@]}" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)" \
  -J "$out/r-src" \
  -F "$out/resources.ap_"
find "$out/r-src" -name R.java -print0 | xargs -0 javac -nowarn -encoding UTF-8 --release 17 -d "$out/classes"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=$app_package
PROPS
