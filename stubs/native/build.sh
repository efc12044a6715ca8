#!/bin/bash
# Builds the native stand-ins (stubs/native/*.c) into the library names the app loads.
# Usage: build.sh OUTPUT_DIR   (writes OUTPUT_DIR/lib<name>.so for each name below)
set -e
if [ -z "$1" ]; then
    echo "usage: build.sh OUTPUT_DIR" >&2
    exit 1
fi
mkdir -p "$1"
OUT="$(cd "$1" && pwd)"
cd "$(dirname "$0")"

# JNI headers: from JAVA_HOME, else from the JDK the javac on PATH belongs to.
JDK="${JAVA_HOME:-}"
if [ -z "$JDK" ] || [ ! -f "$JDK/include/jni.h" ]; then
    JDK="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
if [ ! -f "$JDK/include/jni.h" ]; then
    echo "build.sh: no jni.h found (set JAVA_HOME to a JDK)" >&2
    exit 1
fi
CFLAGS="-shared -fPIC -O2 -Wall -I$JDK/include -I$JDK/include/linux"

# Libraries with JNI methods: library name -> source
gcc $CFLAGS -o "$OUT/libgl_rendering.so" gl_rendering.c
gcc $CFLAGS -o "$OUT/librecorder.so" recorder.c -lpthread
gcc $CFLAGS -o "$OUT/liblollicam.so" lollicam.c

# Libraries that are only loaded
for name in mp3lame avutil-54 swresample-1 swscale-3 avcodec-56 avformat-56 avfilter-5; do
    gcc $CFLAGS -o "$OUT/lib$name.so" empty.c
done
