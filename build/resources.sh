#!/usr/bin/env bash
# Compiles src/main/res with Debian's aapt against the AARs that Maven copied to target/aars,
# puts the AARs' classes on the class path (target/classes) and writes the libraries' R sources.
# Usage: resources.sh <target dir> <resource apk>
set -euo pipefail
target=$1; apk=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar; gen=$target/generated-sources/r; classes=$target/classes
mkdir -p "$unpacked" "$gen" "$classes"

# Each AAR once: its classes and libs into target/classes, its res kept for aapt.
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$unpacked/$name
  [ -f "$dir/.done" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$classes" && jar xf "$j")
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
  # aapt v1 does not know the <id name="x"/> shorthand.
  [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
  touch "$dir/.done"
done

# android:lStar is missing from the framework-res apk: a second include declares it at its real id.
lstar=$target/lstar
if [ ! -f "$lstar/lstar.apk" ]; then
  mkdir -p "$lstar/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
  cat > "$lstar/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$lstar/lstar.apk" >/dev/null
fi

args=(); pkgs=()
for dir in "$unpacked"/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != androidx.fragment ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$gen" "$apk"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -I "$framework" -I "$lstar/lstar.apk" -J "$gen" --extra-packages "$extra" -F "$apk" 2>&1 |
  grep -v 'beyond type entryCount' || true
[ -f "$apk" ] || { echo "aapt failed" >&2; exit 1; }
# The committed com.cytator.R and androidx.fragment.R are the ones compiled.
rm -f "$gen/com/cytator/R.java" "$gen/androidx/fragment/R.java"
