#!/bin/sh
# Called by the pom with every AAR: puts their classes into target/classes, then makes R for the
# app and each library package, and the resource apk that Robolectric loads, with Debian's aapt.
set -e
aars=target/aar
rm -rf $aars target/r
mkdir -p $aars target/r target/classes
res=""
packages=""
for aar in "$@"; do
    dir=$aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
    [ ! -d "$dir/res" ] || res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
# aapt 1 does not know aapt2's shorthand <id name="..."/>.
sed -i 's/<id name=/<item type="id" name=/g' $aars/*/res/values/*.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    --extra-packages "${packages#:}" -J target/r -F target/resources.ap_
javac -nowarn -d target/classes $(find target/r -name R.java)
