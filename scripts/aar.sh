#!/bin/bash
# Unpacks the AARs that Maven resolved, puts their classes where javac and the tests see them,
# and links the app's resources with theirs through aapt into R.java and a resource APK.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res)
packages=()
for scope in main test; do
    out=$T/classes
    [ $scope = test ] && out=$T/test-classes
    for aar in $(tr ':' ' ' < $T/aars-$scope.txt); do
        dir=$T/aar/$(basename "$aar" .aar)
        [ -d "$dir" ] && continue
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
        if [ -d "$dir/res" ]; then
            # aapt v1 rejects <id name="x"/>
            grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
            res+=(-S "$dir/res")
        fi
        [ -s "$dir/R.txt" ] && packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/resources.apk
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=tv.ifvod.www
PROPS
