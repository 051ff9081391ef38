#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs in target/aar, puts their classes into
# target/classes, makes R and target/resources.ap_ with Debian's aapt and compiles R there.
set -e
cd "$(dirname "$0")/target"
rm -rf aars r && mkdir -p aars classes r
res=() pkgs=()
for aar in aar/*.aar; do
    dir=aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
    [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
    pkgs+=($(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2))
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J r -F resources.ap_
javac -nowarn -d classes $(find r -name '*.java')
