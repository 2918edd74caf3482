#!/bin/bash
# Makes the app's resources and the AARs that Maven copied into target/aars usable without Gradle or
# the Android SDK:
# - the widget row layouts widget_item01 ... widget_item99, which WidgetFactory picks by row count,
#   are written into target/res-gen (99 tracked layouts would be too large to keep in git);
# - classes.jar (and libs/*.jar) of each AAR are unzipped into target/classes, META-INF too (kotlinc
#   finds Kotlin top-level functions of the -ktx libraries through META-INF/*.kotlin_module);
# - res/ of the app and of every AAR are linked by Debian's aapt v1 against the API 29 framework
#   into target/resources.ap_ and R.java for the app and for each library package whose classes
#   use their own R; those R classes are compiled into target/classes;
# - Robolectric is pointed at the apk and manifest by com/android/tools/test_config.properties.
set -euo pipefail
T=target FW=/usr/share/android-framework-res/framework-res.apk
APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
rm -rf $T/aar $T/r $T/res-gen && mkdir -p $T/aar $T/r $T/res-gen/layout $T/classes $T/test-classes/com/android/tools

# widget_itemNN: NN rows, row n holds colorn, pos1n, spacer1n, pos2n, spacer2n, pos3n, spacer3n, pos4n
NS='xmlns:android="http://schemas.android.com/apk/res/android"'
for ((count = 1; count <= 99; count++)); do
  {
    echo "<LinearLayout $NS android:id=\"@+id/widget_item\" android:layout_width=\"match_parent\""
    echo "    android:layout_height=\"wrap_content\" android:orientation=\"vertical\">"
    for ((row = 1; row <= count; row++)); do
      n=$(printf %02d $row)
      echo "  <LinearLayout android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\">"
      echo "    <ImageView android:id=\"@+id/color$n\" android:layout_width=\"wrap_content\" android:layout_height=\"match_parent\"/>"
      for p in 1 2 3 4; do
        echo "    <TextView android:id=\"@+id/pos$p$n\" android:layout_width=\"wrap_content\" android:layout_height=\"wrap_content\"/>"
        [ $p -lt 4 ] && echo "    <ImageView android:id=\"@+id/spacer$p$n\" android:layout_width=\"wrap_content\" android:layout_height=\"match_parent\"/>"
      done
      echo "  </LinearLayout>"
    done
    echo "</LinearLayout>"
  } > $T/res-gen/layout/widget_item$(printf %02d $count).xml
done

S=() PKGS=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d/res" ] && S+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -ac "${p//.//}/R\\$" >/dev/null; then PKGS+=("$p"); fi
done
# aapt v1 does not know the <id> tag (activity 1.5+, lifecycle 2.4+, savedstate 1.1+), and the
# API 29 framework lacks android:lStar (core 1.7+; a local attr keeps R.styleable.ColorStateListItem_android_lStar).
find $T/aar -path '*/res/values*/*.xml' -exec perl -pi -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
  s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -S src/main/res -S $T/res-gen "${S[@]}" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J $T/r -F $T/resources.ap_
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" "$APP" > $T/test-classes/com/android/tools/test_config.properties
