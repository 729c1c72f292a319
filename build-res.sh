#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes in target/classes, and compiles src/main/res with the AARs' res/ through
# Debian's aapt into target/gs-multi.ap_ and the R classes of the libraries.
# The app's own R is the hand-written src/main/java/com/dalvavio/app/R.java, pinned by public.xml.
set -eu
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/generated-sources/r"
res=()
pkgs=()
for aar in "$t"/aar/*.aar; do
  d="$t/aar-unpacked/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    unzip -q -o "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Material's resources override the ones of the libraries below it
    case "$d" in
      */material-*) res=(-S "$d/res" "${res[@]}") ;;
      *) res+=(-S "$d/res") ;;
    esac
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/gs-multi.ap_" -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm "$t/generated-sources/r/com/dalvavio/app/R.java"
