#!/bin/bash
# Unpacks the support-library AARs (classes into target/classes, res kept for aapt) and links the
# app's resources with theirs into R.java and the resource package that Robolectric loads.
set -e
out=target
mkdir -p $out/classes $out/generated-sources/r $out/aar-unpacked
res_args=()
packages=()
for aar in $out/aar/*.aar; do
    dir=$out/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out/classes
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
# Robolectric reads assets from the resource package; the tests' own assets go in beside the app's.
assets=()
for dir in src/main/assets src/test/assets; do
    [ -d "$dir" ] && assets+=(-A "$dir")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r \
    -F $out/resources.ap_ --extra-packages "$extra" "${assets[@]}"
