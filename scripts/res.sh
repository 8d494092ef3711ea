#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries that
# maven-dependency-plugin copied to target/aars, puts their classes on the class
# path (target/classes), and compiles the app's and the libraries' resources with
# Debian's aapt into R.java files and target/resources.ap_, with the
# test_config.properties that Robolectric reads.
set -euo pipefail
base=$(cd "$1" && pwd); t=$base/target
out=$t/aar-unpacked; gen=$t/generated-sources/r
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out" "$gen"; mkdir -p "$out" "$gen" "$t/classes" "$t/test-classes/com/android/tools"

res_args=(); pkgs=()
for a in "$t"/aars/*.aar; do
  d=$out/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 rejects three aapt2-only forms: format= on android: attributes,
    # <id name=..> items and forward @id/ references.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -E -i \
      -e 's/(<attr name="android:[^"]*")[ ]+format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' \
      -e 's/<id name="([^"]*)"[ ]*\/>/<item type="id" name="\1"\/>/g' {} +
    find "$d/res" -name '*.xml' -path '*/layout*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# The T_<rrggbb> colour styles that ThemeManager looks up by name, one per colour whose channels
# are multiples of 15 (18 levels each): the colour as primary and accent, a darker primaryDark,
# and dark action-bar texts on light colours (channel average above 210). They carry no parent,
# so applied over AppTheme or AppThemeNoActionBar they change only the colours.
gv=$t/generated-res/values; rm -rf "$t/generated-res"; mkdir -p "$gv"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  for r in $(seq 0 15 255); do for g in $(seq 0 15 255); do for b in $(seq 0 15 255); do
    printf -v c '%02x%02x%02x' "$r" "$g" "$b"
    printf -v d '%02x%02x%02x' $((r * 3 / 4)) $((g * 3 / 4)) $((b * 3 / 4))
    bar=''; [ $(((r + g + b) / 3)) -gt 210 ] && bar='<item name="actionBarTheme">@style/ThemeOverlay.AppCompat.ActionBar</item>'
    echo "<style name=\"T_$c\"><item name=\"colorPrimary\">#$c</item><item name=\"colorPrimaryDark\">#$d</item><item name=\"colorAccent\">#$c</item>$bar</style>"
  done; done; done
  echo '</resources>'
} > "$gv/theme_colors.xml"

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -S "$t/generated-res" "${res_args[@]}" \
  -I "$fw" --extra-packages "$extra" -J "$gen" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=it.cybenex.app.and.open
P
