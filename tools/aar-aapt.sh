#!/usr/bin/env bash
# Build step (run by maven-antrun in generate-sources): unpacks the AARs that maven-dependency
# copied into target/aar/{main,test}, puts their classes on the class paths, and makes R and the
# resources apk that Robolectric loads with Debian's aapt.
set -e
T=target
FR=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt $T/robolectric
# Unpacking is redone only when the set of AARs changes.
AARS=$(ls $T/aar/main $T/aar/test)
if [ "$AARS" != "$(cat $T/aarx/done 2>/dev/null)" ]; then
    rm -rf $T/aarx $T/aarres
    for kind in main test; do
        out=$T/classes; [ $kind = test ] && out=$T/test-classes
        for a in $T/aar/$kind/*.aar; do
            d=$T/aarx/$kind/$(basename "$a" .aar)
            mkdir -p "$d"; unzip -qo "$a" -d "$d"
            for j in "$d"/classes.jar "$d"/libs/*.jar; do
                if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
            done
        done
    done
    # aapt 1 can't read two forms that current AARs use; rewrite them in a copy of each res folder.
    for d in $T/aarx/main/*/; do
        n=$(basename "$d")
        if [ -d "$d/res" ]; then
            mkdir -p $T/aarres/$n; cp -r "$d/res" $T/aarres/$n/
            for f in $T/aarres/$n/res/values*/*.xml; do
                if [ -f "$f" ]; then
                    sed -i -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
                        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' "$f"
                fi
            done
        fi
    done
    echo "$AARS" > $T/aarx/done
fi
S=""; P=""
for d in $T/aarx/main/*/; do
    n=$(basename "$d")
    if [ -d $T/aarres/$n/res ]; then S="$S -S $T/aarres/$n/res"; fi
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -n "$p" ]; then P="$P:$p"; fi
done
# The manifest compiled into the apk is the app's plus the activity that Compose UI tests start.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
    src/main/AndroidManifest.xml > $T/robolectric/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/robolectric/AndroidManifest.xml -S src/main/res $S \
    -A src/main/assets -I $FR --extra-packages "$(echo "$P" | cut -c2-)" \
    -J $T/generated-sources/aapt -F $T/robolectric/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=buzz.flicka.tv\n' \
    "$PWD/$T/robolectric/AndroidManifest.xml" "$PWD/$T/robolectric/resources.ap_" \
    > $T/test-classes/com/android/tools/test_config.properties
