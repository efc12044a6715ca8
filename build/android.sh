#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the served AARs onto the
# class path and makes R and the compiled resources with Debian's aapt.
set -e
FRAMEWORK_RES="$1"
T="${2:-target}"
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
pkgs=()
res=()
for f in $T/aar/*.aar; do
  d="${f%.aar}"
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "../$(basename "$f")" classes.jar res AndroidManifest.xml 2>/dev/null || true)
  case "$(basename "$d")" in
    androidx.test*) out=$T/test-classes ;;
    *) out=$T/classes
       if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
         res+=(-S "$d/res")
         p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | sed 's/package="//;s/"//')
         [ -n "$p" ] && pkgs+=("$p")
       fi ;;
  esac
  if [ -f "$d/classes.jar" ]; then cj=$(realpath "$d/classes.jar"); (cd "$out" && jar xf "$cj"); fi
done
rm -rf $T/classes/META-INF $T/test-classes/META-INF
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  ${extra:+--extra-packages $extra} -I "$FRAMEWORK_RES" -J $T/generated-sources/r -F $T/resources.ap_
