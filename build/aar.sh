#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied into target/aar: their classes go to
# target/classes (javac and the tests see them there), their res/ to target/aar-res/<name>, and
# aapt makes every R class (the app's, com.tellevan.ztscore.R and the AARs' own) into
# target/generated-sources/r, plus target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/classes $T/aar-res $T/generated-sources/r
pkgs=com.tellevan.ztscore
resdirs=""
for aar in $T/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  tmp=$T/aar-x/$name
  rm -rf "$tmp"; mkdir -p "$tmp"
  unzip -q -o "$aar" -d "$tmp"
  [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d $T/classes -x 'META-INF/*'
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -n 1)
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    cp -r "$tmp/res" $T/aar-res/$name
    # Debian's aapt is older than these AARs: rewrite what it can't read
    for f in $T/aar-res/$name/values*/*.xml; do
      [ -f "$f" ] || continue
      sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' "$f"
    done
    resdirs="$resdirs -S $T/aar-res/$name"
  fi
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
# Lang reads the same texts as Android: res/values files go into the assets as texts/.../strings.xml
rm -rf $T/assets; mkdir -p $T/assets/texts/values $T/assets/texts/core/values
cp -r src/main/assets/. $T/assets/
cp src/main/res/values/strings.xml $T/assets/texts/values/strings.xml
cp src/main/res/values/zts.xml $T/assets/texts/core/values/strings.xml
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "$pkgs" \
  -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $resdirs \
  -A $T/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
