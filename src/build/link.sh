#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path, links the app's
# resources with theirs through aapt (R classes and resources.ap_) and tells Robolectric where
# the linked resources and the manifest are.
set -euo pipefail
base=$1 target=$2 framework=$3
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
resdirs=() packages=()
for kind in main test; do
    out=$target/classes
    [ "$kind" = test ] && out=$target/test-classes
    for aar in "$target/aars/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$kind" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
        dir=$target/aars/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
        done
        if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            find "$dir/res" -name '*.xml' -path '*values*' -exec \
                sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
            resdirs+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
extra=com.meltemex.cast.player
for p in "${packages[@]}"; do extra="$extra:$p"; done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resdirs[@]}" -I "$framework" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.meltemex.shortcut
PROPS
