#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes into target/classes, test-aars' into
# target/test-classes), then links the app's resources with theirs (Debian's aapt2): writes target/app.apk, the R
# classes of the app and of each library package, and the test config through which Robolectric finds them.
set -euo pipefail
T=target
FRAMEWORK=$T/framework/android-all.jar
rm -rf $T/flat && mkdir -p $T/flat $T/generated-sources/r $T/test-classes/com/android/tools
unpack() { # AAR, directory for its classes
  local dir=${1%.aar}
  rm -rf "$dir" && mkdir -p "$dir" "$2" && (cd "$dir" && jar xf "$OLDPWD/$1")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$2" && jar xf "$OLDPWD/$jar")
  done
  find "$2/META-INF" -type f ! -name "*.kotlin_module" -delete 2>/dev/null || true
}
for aar in $T/test-aars/*.aar; do unpack "$aar" $T/test-classes; done
libs=() packages=()
for aar in $T/aars/*.aar; do
  unpack "$aar" $T/classes
  aar=${aar%.aar} name=$(basename "$aar")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    aapt2 compile --dir "$aar/res" -o "$T/flat/$name.zip"
    libs+=(-R "$T/flat/$name.zip")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -o $T/app.apk -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --java $T/generated-sources/r -A src/main/assets \
  --auto-add-overlay "${libs[@]}" -R $T/flat/app.zip \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=ru.cyvezo.transport
PROPS
