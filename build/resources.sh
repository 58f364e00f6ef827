#!/usr/bin/env bash
# Build step (run by pom.xml at generate-sources): makes the notification stand-in's certificate
# (target/stand-in.p12) for the runs and tests, unpacks the .aar libraries that
# maven-dependency-plugin copied to target/aar, puts their classes into target/classes, and
# compiles the app's and the libraries' resources with Debian's aapt into target/app.ap_, which
# Robolectric reads. The library R classes go to target/generated-sources/r.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
cd "$target"

[ -f stand-in.p12 ] || keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=notifications.gamestudio.example -ext SAN=dns:notifications.gamestudio.example \
  -storetype PKCS12 -keystore stand-in.p12 -storepass stand-in

# Aar entries carry old timestamps, so the unpacked classes are redone whenever the set changes.
if [ "$(ls aar)" != "$(cat aar.list 2>/dev/null)" ]; then
  rm -rf classes aar-x
  mkdir -p classes aar-x
  for file in aar/*.aar; do
    dir=aar-x/$(basename "$file" .aar)
    unzip -qo "$file" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      # Exit code 11: an excluded name that the jar does not hold.
      unzip -qqo "$jar" -d classes -x META-INF/MANIFEST.MF module-info.class 2>/dev/null || [ $? = 11 ]
    done
    # aapt 1 does not read <id name="x"/>.
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
  done
  ls aar > aar.list
fi

# Attributes that the libraries name and that the API 29 framework-res lacks, with their real ids.
mkdir -p android-ext/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > android-ext/AndroidManifest.xml
cat > android-ext/res/values/public.xml <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="windowSplashScreenBackground" format="color"/>
  <attr name="windowSplashScreenAnimatedIcon" format="reference"/>
  <attr name="windowSplashScreenAnimationDuration" format="integer"/>
  <attr name="windowSplashScreenIconBackgroundColor" format="color"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="windowSplashScreenBackground" id="0x0101062c"/>
  <public type="attr" name="windowSplashScreenAnimatedIcon" id="0x0101062d"/>
  <public type="attr" name="windowSplashScreenAnimationDuration" id="0x0101062e"/>
  <public type="attr" name="windowSplashScreenIconBackgroundColor" id="0x01010630"/>
</resources>
EOF
aapt package -f -x -M android-ext/AndroidManifest.xml -S android-ext/res -F android-ext.apk

# aapt 1 wants attr as the first type (0x7f01), where R.java has anim: it compiles a copy whose
# public.xml swaps the two type ids, and SwapTypeIds swaps them back in its output.
rm -rf res-app && cp -r "$base/src/main/res" res-app
sed -i -e 's/id="0x7f01/id="0x7fXX/' -e 's/id="0x7f04/id="0x7f01/' -e 's/id="0x7fXX/id="0x7f04/' \
  res-app/values/public.xml
args=(-S res-app)
packages=()
for dir in aar-x/*; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf generated-sources/r && mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --min-sdk-version 24 --target-sdk-version 34 \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" -I android-ext.apk "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F app.ap_
# The app's own R is R.java in src/main/java.
rm -f generated-sources/r/com/belnovo/truckmanager/R.java
find generated-sources/r -name R.java -exec sed -i -e 's/0x7f01/0x7fXX/g' -e 's/0x7f04/0x7f01/g' \
  -e 's/0x7fXX/0x7f04/g' {} +
java "$base/build/SwapTypeIds.java" app.ap_ 1 4
