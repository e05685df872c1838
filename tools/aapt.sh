#!/usr/bin/env bash
# Compiles src/main/res with Debian's aapt into the R classes (the app's and each .aar library's),
# the app's BuildConfig, the resource apk, and the test_config.properties through which Robolectric finds them.
# Called by pom.xml after the .aar libraries are copied to target/aar-files.
set -e
target=$1
mkdir -p "$target/classes" "$target/aar"
for file in "$target"/aar-files/*.aar; do
	lib=$target/aar/$(basename "$file" .aar)
	[ -d "$lib" ] || unzip -q -o "$file" -d "$lib"
	# the jars' META-INF is left out, but for META-INF/services, through which ACRA finds its parts
	[ -f "$lib/classes.jar" ] && unzip -q -o "$lib/classes.jar" -d "$target/classes" -x 'META-INF/*'
	[ -f "$lib/classes.jar" ] && { unzip -q -o "$lib/classes.jar" 'META-INF/services/*' -d "$target/classes" 2>/dev/null || true; }
done
gen=$target/generated-sources/r
config=$target/test-config/com/android/tools
mkdir -p "$gen" "$config"
libres=()
packages=com.raltevex
for lib in "$target"/aar/*/; do
	if [ -d "$lib/res" ]; then
		# aapt rejects <id name="x"/> in values files
		find "$lib/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
		libres+=(-S "$lib/res")
		packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)"
	fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${libres[@]}" "${assets[@]}" --auto-add-overlay \
	-I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.apk" -J "$gen" --extra-packages "$packages"
mkdir -p "$gen/com/raltevex/mainapp"
cat > "$gen/com/raltevex/mainapp/BuildConfig.java" <<JAVA
package com.raltevex.mainapp;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.raltevex.mainapp";
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 1;
	public static final String VERSION_NAME = "1.0";
}
JAVA
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.raltevex.mainapp
PROPS
