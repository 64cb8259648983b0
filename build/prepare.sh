#!/usr/bin/env bash
# Build step run by Maven in generate-sources: rewrites the android.support-based AARs to AndroidX,
# unpacks every AAR's classes onto the class paths, and links the app's resources with theirs into R
# and the resource apk that Robolectric reads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
repo=${1:-$HOME/.m2/repository}
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
jetify_groups='/com/afollestad/|/me/zhanghai/|/com/thebluealliance/|/com/github/lecho/'

mkdir -p "$t/classes" "$t/test-classes" "$t/aars" "$t/jetified" "$t/generated-sources/r"
main=$(tr ':' '\n' < "$t/aars-main.txt" | sed '/^$/d')
test=$(tr ':' '\n' < "$t/aars-test.txt" | sed '/^$/d')

# Jetify once per set of inputs.
jetify_in=$(grep -E "$jetify_groups" <<< "$main" || true)
name() { echo "$(basename "$(dirname "$(dirname "$(dirname "$1")")")")-$(basename "$1")"; }
pairs=()
for aar in $jetify_in; do
    out=$t/jetified/$(name "$aar")
    [ -f "$out" ] || pairs+=("$aar" "$out")
done
if [ ${#pairs[@]} -gt 0 ]; then
    mvn -B -q -f "$base/build/jetifier/pom.xml" -Dmaven.repo.local="$repo" \
        dependency:build-classpath -Dmdep.outputFile="$t/jetifier.cp"
    java -cp "$(cat "$t/jetifier.cp")" "$base/build/jetifier/Jetify.java" "${pairs[@]}"
fi

unpack() { # aar, classes dir; sets dir to where the aar lies unpacked
    dir=$t/aars/$(name "$1" | sed 's/\.aar$//')
    if [ ! -d "$dir" ]; then
        local file=$1
        if grep -qE "$jetify_groups" <<< "$file"; then file=$t/jetified/$(name "$file"); fi
        mkdir -p "$dir"
        unzip -q -o "$file" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    true
}

res=(-S "$base/src/main/res")
packages=()
for aar in $main; do
    unpack "$aar" "$t/classes"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -f "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
for aar in $test; do unpack "$aar" "$t/test-classes"; done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
    -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=de.quatanor
PROPS
