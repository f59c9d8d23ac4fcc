#!/usr/bin/env bash
# Stand-in for the app's native trading engine: builds target/native/libengine.so, the JNI layer that
# forwards each native method to the Java stand-in in stubs/java/engine (gen.py writes it from the
# headers that javac -h made during compile). Run by Maven in process-classes.
set -euo pipefail
base=$(cd "$(dirname "$0")/../.." && pwd)
t="$base/target"
mkdir -p "$t/native" "$t/native-headers"
python3 "$base/stubs/engine/gen.py" "$t/native-headers" > "$t/native/forward.c"
jh="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
gcc -shared -fPIC -O1 -I"$jh/include" -I"$jh/include/linux" -o "$t/native/libengine.so" "$t/native/forward.c"
