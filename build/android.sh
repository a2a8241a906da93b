#!/usr/bin/env bash
# Joins the Android libraries to the Maven build. Maven puts no AAR on a class path, so this
# unzips each AAR that maven-dependency-plugin copied to target/aar, puts its classes.jar beside
# the app's classes (test libraries beside the test classes) and links src/main/res with the
# libraries' res by Debian's aapt into R.java and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
res=(-S src/main/res)
pkgs=()
# com.android.support first: androidx.versionedparcelable stands in two AARs, the newer one wins.
for f in $(ls "$t"/aar/com.*.aar) $(ls "$t"/aar/*.aar | grep -v "/com\."); do
  name=$(basename "$f" .aar)
  dir=$t/aar/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$f" -d "$dir"
  case $name in
    androidx.test.*) out=$t/test-classes ;;
    *) out=$t/classes ;;
  esac
  mkdir -p "$out"
  [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d "$out"
  case $name in androidx.test.*) continue ;; esac
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  # androidx.core's res clashes with support-compat's; lifecycle-runtime's has an <id> aapt rejects.
  case $name in androidx.core.core-*|*lifecycle-runtime-*) continue ;; esac
  [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
done

mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

# Where Robolectric finds the app's binary resources and manifest.
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=velrodor.com.velrodor
PROPS
