#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes), then makes R and the
# resource apk of the app and every AAR with Debian's aapt, and compiles R into target/classes.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aars r; mkdir -p aars classes r
res=(-S ../src/main/res); pkgs=()
for aar in aar/*.aar; do
  d=aars/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  [ -d "$d/res" ] || continue
  # aapt v1 knows no <id name="x"/> of aapt2
  { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -e 's/<id name=/<item type="id" name=/' -e 's#</id>#</item>#'
  res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
rm -rf aar
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_
javac -nowarn -d classes $(find r -name '*.java')
