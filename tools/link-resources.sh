#!/usr/bin/env bash
# Build step run by Maven in generate-sources. Unpacks the support library AARs that Maven copied
# to target/aars (and androidx.test's to target/test-aars), puts their classes on the main and test
# class paths, and links src/main/res with the AARs' resources through Debian's aapt into the R
# classes (target/generated-sources/r) and target/resources.ap_, which Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
res_args=()
packages=()
unpack() {
    local from=$1 classes=$2 aar name dir
    mkdir -p "$classes"
    for aar in "$from"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=target/aar/$name
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "../../../$aar")
        if [ -f "$dir/classes.jar" ]; then
            (cd "$classes" && jar xf "../../$dir/classes.jar")
        fi
        if [ "$classes" = target/classes ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}
unpack target/aars target/classes
unpack target/test-aars target/test-classes
mkdir -p target/generated-sources/r src/main/assets
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J target/generated-sources/r -F target/resources.ap_
