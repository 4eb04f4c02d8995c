#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class path and makes R and the resource apk with aapt.
# Run by Maven in generate-sources from the project root; $1 is the manifest package.
set -euo pipefail
package="$1"
target=target
work="$target/aars"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$work" "$target/native" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/assets"

res_args=()
extra=()
unpack() { # $1 list file, $2 classes dir
    local list="$1" dest="$2"
    [ -s "$list" ] || return 0
    tr ':' '\n' < "$list" | while read -r aar; do
        [ -n "$aar" ] || continue
        local dir="$work/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
            # aapt1 rejects <id name="x"/> in values
            if [ -d "$dir/res" ]; then
                { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g'
            fi
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && { unzip -qo "$jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]; }
        done
        echo "$dir"
    done
}

main_dirs=$(unpack "$target/aars-main.txt" "$target/classes")
unpack "$target/aars-test.txt" "$target/test-classes" > /dev/null

rm -rf "$target/assets" && mkdir -p "$target/assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$target/assets/"
for dir in $main_dirs; do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    [ -d "$dir/assets" ] && cp -rn "$dir/assets/." "$target/assets/"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -d "$dir/res" ] && [ -n "$pkg" ] && extra+=("$pkg")
done

extra_joined=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A "$target/assets" \
    -I "$framework" -J "$target/generated-sources/r" \
    ${extra_joined:+--extra-packages "$extra_joined"} \
    --custom-package "$package" -F "$target/resources.ap_"
cp src/main/AndroidManifest.xml "$target/AndroidManifest.xml"
