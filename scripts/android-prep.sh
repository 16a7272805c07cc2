#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) right after
# dependency:copy-dependencies has copied every AAR to target/aar/<scope>/.
#   1. Unpacks each AAR next to itself and extracts its classes.jar (and libs/*.jar)
#      into target/test-classes (test scope) or target/classes (any other scope):
#      Maven puts no AAR on any class path, but target/(test-)classes is on them.
#   2. Runs aapt over the app's manifest, src/main/res, the res/ of every AAR that
#      is not test scope, and src/main/assets -> target/aapt/resources.ap_, and
#      writes into target/generated-sources/aapt the R.java of each library package
#      whose classes use their own R, and of com.britevia.amp. No R is generated for the app package (its R
#      is committed by hand, its ids pinned by res/values/public.xml), nor for any
#      package that already has an R.java in src/main/java.
# Usage: android-prep.sh BASEDIR BUILD_DIR
set -euo pipefail
shopt -s nullglob

base=$1
target=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aars=$target/aar
gen=$target/generated-sources/aapt
out=$target/aapt

# 1. Unpack the AARs and their classes.
for scope_dir in "$aars"/*/; do
    if [ "$(basename "$scope_dir")" = test ]; then
        classes=$target/test-classes
    else
        classes=$target/classes
    fi
    mkdir -p "$classes"
    for aar in "$scope_dir"*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir"
        unzip -qq -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            unzip -qq -o "$jar" -d "$classes"
        done
    done
    rm -f "$classes/META-INF/MANIFEST.MF"
done

# 2. Resources. -S order is precedence: the app's res first, then the libraries'.
res_args=(-S "$base/src/main/res")
packages=()
all_classes=$(mktemp)
trap 'rm -f "$all_classes"' EXIT
lib_dirs=()
for scope_dir in "$aars"/*/; do
    if [ "$(basename "$scope_dir")" != test ]; then
        for dir in "$scope_dir"*/; do
            lib_dirs+=("${dir%/}")
        done
    fi
done
for dir in "${lib_dirs[@]}"; do
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    unzip -p "$dir/classes.jar" >> "$all_classes"
done
# The library packages (from each AAR's manifest) that some library class uses
# as <package>/R$<type>.
for dir in "${lib_dirs[@]}"; do
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    path=${pkg//.//}
    if [ -n "$pkg" ] && [ ! -f "$base/src/main/java/$path/R.java" ] \
            && grep -aqF "$path/R\$" "$all_classes"; then
        packages+=("$pkg")
    fi
done
# The AMP library in src/main/java reads its own R too, and has none committed.
packages+=(com.britevia.amp)
mapfile -t packages < <(printf '%s\n' "${packages[@]}" | sort -u | grep .)

rm -rf "$gen" "$out"
mkdir -p "$gen" "$out"
args=(package -f --auto-add-overlay --non-constant-id
      -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}"
      -I "$framework" -F "$out/resources.ap_")
if [ -d "$base/src/main/assets" ]; then
    args+=(-A "$base/src/main/assets")
fi
if [ ${#packages[@]} -gt 0 ]; then
    # --custom-package: the R that aapt would write for the manifest's package goes
    # to the first library package instead; --extra-packages: copies for the rest.
    args+=(-m -J "$gen" --custom-package "${packages[0]}")
    if [ ${#packages[@]} -gt 1 ]; then
        args+=(--extra-packages "$(IFS=:; echo "${packages[*]:1}")")
    fi
fi
echo "aapt ${args[*]}" > "$out/aapt-command.txt"
aapt "${args[@]}"
