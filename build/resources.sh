#!/bin/bash
# Resource step of the Maven build (generate-sources): unpacks the AndroidX/Material AARs that
# maven-dependency-plugin copied to target/aars, builds the resource table with Debian's aapt,
# compiles the libraries' R classes and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/gen" "$T/aapt"
mkdir -p "$T/aar" "$T/gen" "$T/aapt" "$T/classes" "$T/test-classes/com/android/tools" "$T/tmp"

res_dirs=() packages=()
for f in "$T"/aars/*.aar; do
	name=$(basename "$f" .aar)
	d="$T/aar/$name"
	unzip -q -o "$f" -d "$d"
	case "$name" in
	monitor-*|espresso-idling-resource-*) # Robolectric's own test AARs
		unzip -q -o "$d/classes.jar" -d "$T/test-classes"; continue ;;
	esac
	[ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
	for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
	if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
		# aapt v1 with the API 29 framework cannot read newer qualifiers and attribute forms
		rm -rf "$d"/res/*-v3?
		find "$d/res" -name '*.xml' -exec perl -pi -e '
			s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g;
			s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
			s/<attr format="[^"]*" name="(android:[^"]+)"\s*\/>/<attr name="$1"\/>/g;
			s/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/<item type="dimen" name="$1">$2<\/item>/g;
			s/"\@id\//"\@+id\//g' {} +
		res_dirs+=(-S "$d/res")
		packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$d/AndroidManifest.xml")")
	fi
done

# API 29's aapt does not know attributes added later; the manifest Robolectric reads keeps them.
perl -pe 's/\s*android:localeConfig="[^"]*"//; s/\s*android:foregroundServiceType="[^"]*"//' \
	src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/aapt/AndroidManifest.xml" \
	-I "$FRAMEWORK" -S src/main/res "${res_dirs[@]}" -A src/main/assets \
	--extra-packages "$extra" -J "$T/gen" -F "$T/res.ap_"
# The app's own R.java is committed; only the libraries' R classes are compiled here.
rm -f "$T/gen/local/ipvx/android/R.java"
find "$T/gen" -name R.java > "$T/aapt/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/aapt/r-sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/res.ap_
android_custom_package=local.ipvx.android
PROPS
