#!/bin/bash
# Does what the Android Gradle plugin would: unpacks the AARs that Maven copied to target/libs,
# puts their classes on the class path (target/classes), links the app's resources with theirs
# through Debian's aapt, compiles every package's R, and tells Robolectric where the app is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar" "$T/r"
mkdir -p "$T/aar" "$T/r" "$T/classes" "$T/test-classes/com/android/tools"
res=() packages=()
for lib in "$T"/libs/*; do
    name=$(basename "${lib%.*}")
    if [[ $lib == *.jar ]]; then
        unzip -qo "$lib" -x 'META-INF/*' -d "$T/classes"
        continue
    fi
    unzip -qo "$lib" -d "$T/aar/$name"
    unzip -qo "$T/aar/$name/classes.jar" -x 'META-INF/*' -d "$T/classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/$name/AndroidManifest.xml")")
    if [ -d "$T/aar/$name/res" ]; then
        # Idioms of newer AARs that aapt v1 rejects, written in the forms it reads.
        find "$T/aar/$name/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        find "$T/aar/$name/res" -name '*.xml' -path '*/layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$T/aar/$name/res")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/r" -F "$T/app.ap_"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.ralretia.opendeskpro
EOF
