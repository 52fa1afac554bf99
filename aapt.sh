#!/usr/bin/env bash
# Makes R.java and the resource APK with Debian's aapt from the app's res and every AAR's res,
# and unpacks each AAR's classes into the class output. Called by Maven (pom.xml, exec "aapt").
# Args: <dir of copied AARs> <R source dir> <classes dir> <apk out> <framework-res.apk>
set -euo pipefail
aars=$1 gen=$2 classes=$3 apk=$4 framework=$5
cd "$(dirname "$0")"
mkdir -p "$gen" "$classes"
res_args=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  (cd "$classes" && jar xf "$dir/classes.jar")
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && (cd "$classes" && jar xf "$lib"); done
  rm -f "$aar"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt (v1) knows neither <id name="x"/> nor android:lStar (API 31)
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/lStar/d' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$framework" -m -J "$gen" --extra-packages "$extra" -F "$apk"
