#!/usr/bin/env bash
# What Maven can't do for this Android app, run by it in generate-sources (argument: the JDK's home):
# AAR classes onto the class path, R and the resource apk from Debian's aapt, the JNI library
# libshield-native from gcc, the web assets encrypted with openssl, and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/r" "$t/native"

# Every file of src/main/web becomes a 16-byte IV followed by its AES-256-CBC ciphertext.
key=$(sed -n 's/^#define AES_KEY_HEX "\(.*\)"/\1/p' src/main/cpp/shield-native.c)
out=$t/assets/1764398533_dl3gXjynOo7KDYTO
rm -rf "$t/assets"
(cd src/main/web && find . -type f) | while read -r f; do
    iv=$(openssl rand -hex 16)
    mkdir -p "$(dirname "$out/$f")"
    { printf "$(sed 's/../\\x&/g' <<<"$iv")"; openssl enc -aes-256-cbc -K "$key" -iv "$iv" -in "src/main/web/$f"; } >"$out/$f"
done

# Each AAR's classes.jar into target/classes, its res and its R package into the one aapt run.
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
    a=${aar%.aar}
    unzip -qo "$aar" -d "$a"
    [ -f "$a/classes.jar" ] && unzip -qo "$a/classes.jar" -d "$t/classes"
    [ -d "$a/res" ] && res+=(-S "$a/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml")")
done
# This aapt reads <id name=…/> only in the older form <item type="id" name=…/>.
find "$t/aar" -path '*/res/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/r" -A "$t/assets" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)

gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" \
    -o "$t/native/libshield-native.so" src/main/cpp/shield-native.c

# The tests read that resource apk with src/test/assets added to its assets.
cp "$t/resources.ap_" "$t/test-resources.ap_"
(cd src/test && zip -qrD "$t/test-resources.ap_" assets)

cat >"$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/test-resources.ap_
android_custom_package=com.calveria.webshell
PROPS
