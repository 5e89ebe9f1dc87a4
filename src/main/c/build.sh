#!/usr/bin/env bash
# Builds the app's native libraries for this host: each folder src/main/c/NAME becomes
# target/native/libNAME.so. The libraries that CopyFiles loads first (c++, png, ft2) are handed
# on to Debian's by links under the names the code loads.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/../../.."
out=target/native
mkdir -p "$out"
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
multiarch=$(gcc -print-multiarch)
for lib in "c++:libc++.so.1" "png:libpng16.so.16" "ft2:libfreetype.so.6"; do
  ln -sf "/usr/lib/$multiarch/${lib#*:}" "$out/lib${lib%%:*}.so"
done
for dir in src/main/c/*/; do
  name=$(basename "$dir")
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    $(pkg-config --cflags freetype2 libpng) "$dir"*.c -o "$out/lib$name.so" \
    $(pkg-config --libs freetype2 libpng) -lm -lpthread
done
