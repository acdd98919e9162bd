#!/usr/bin/env bash
# Run by the build (pom.xml) once Ivy has put the AndroidX libraries in target/libs. It does with them
# what an Android build does: their classes join the app's in target/classes; aapt links the app's
# manifest and resources with theirs into target/resources.apk, and makes the R classes that the
# libraries read. The app's own R stays the committed src/main/java/com/welrenex/app/R.java.
set -eu
cd target
rm -rf aar r
mkdir -p aar classes r test-classes/com/android/tools
for jar in libs/*.jar; do
    unzip -qo "$jar" -d classes
done
res=() packages=()
for aar in libs/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
# aapt 10 knows API 29: it wants <item type="id"> for <id>, and has no android:lStar (API 31).
sed -i -e 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/' -e '/name="android:lStar"/d' \
    aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J r -F resources.apk
rm r/com/welrenex/app/R.java
find r -name R.java -exec javac -nowarn -d classes {} +
# Robolectric runs the app with this manifest and these resources.
cat > test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/resources.apk
PROPERTIES
