#!/usr/bin/env bash
# Build step run by Maven (generate-sources): makes R and the resource package with Debian's aapt,
# the JNI library behind CryptLib with gcc, the server package asset from this machine's binaries
# and the test_config.properties that Robolectric reads in its binary resources mode.
# Usage: prepare-android.sh <basedir> <build dir> <java home>
set -euo pipefail
base=$1; out=$2; jdk=$3
abs=$out/abs; gen=$out/generated-sources/r; assets=$out/assets; native=$out/native; cfg=$out/test-config
rm -rf "$abs" "$gen" "$assets" "$native" "$cfg"
mkdir -p "$abs" "$gen" "$assets/packages" "$native" "$cfg/com/android/tools" "$out/test-libs"

# The server package DropbearManager unpacks: this machine's tools, the login banner and the server
# stand-in.
pkg=$out/package; rm -rf "$pkg"; mkdir -p "$pkg"
cp "$base/stubs/dropbear" "$base/stubs/dropbeard" "$base/src/main/package/dropbear.banner" "$pkg/"
for tool in /usr/bin/dropbearkey /usr/bin/dropbearconvert /usr/bin/busybox /usr/bin/scp /usr/bin/ssh /usr/bin/rsync /usr/lib/openssh/sftp-server; do
  if [ -x "$tool" ]; then cp "$tool" "$pkg/"; fi
done
(cd "$pkg" && zip -q -r "$assets/packages/armeabi-v7a.zip" .)

# ActionBarSherlock's resources, from its apklib, overlaid under the app's.
unzip -q -o "$out/deps/actionbarsherlock.apklib" 'res/*' -d "$abs"
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -S "$abs/res" \
  -A "$assets" --auto-add-overlay --extra-packages com.actionbarsherlock \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"

# androidx.test classes that Robolectric needs and Maven leaves off the class path (AARs).
for aar in "$out"/deps/*.aar; do unzip -q -o -p "$aar" classes.jar > "$out/test-libs/$(basename "$aar" .aar).jar"; done

# CryptLib's native part.
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" "$base/src/main/jni/crypt.c" -lcrypt -o "$native/libcrypt.so"

cat > "$cfg/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_custom_package=berserker.android.apps.sshdroid
PROPS
