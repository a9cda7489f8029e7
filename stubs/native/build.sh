#!/bin/sh
# Builds the stand-in for the native FastConver engine library (yh_fastcover.c) and puts it where
# FastConver loads it: <agent.ofd.temp-config>/libs/<name from FastConver.getLibraryName>.
# The app's settings give agent.ofd.temp-config = ./zenrovo/config, relative to the directory the
# app is started from (the repository root); LIB_DIR overrides the target directory.
# Needs gcc and a JDK (include dirs taken from the java on PATH).
set -e
cd "$(dirname "$0")"
ROOT="$(cd ../.. && pwd)"
LIB_DIR="${LIB_DIR:-$ROOT/zenrovo/config/libs}"
JAVA_BIN="$(readlink -f "$(command -v java)")"
JDK_HOME="${JDK_HOME:-$(dirname "$(dirname "$JAVA_BIN")")}"
[ -f "$JDK_HOME/include/jni.h" ] || { echo "no jni.h under $JDK_HOME/include (a JDK is needed)" >&2; exit 1; }
# same name as FastConver.getLibraryName: yh_fastcover + platform + bits + .so
ARCH="$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *os.arch = //p')"
case "$ARCH" in
  *amd*) PLAT=_AMD ;;
  *x86*) PLAT=_X86 ;;
  *arm*) PLAT=_ARM ;;
  *aarch*) PLAT=_ARRACH ;;
  *mips*) PLAT=_MIPS ;;
  *) PLAT= ;;
esac
case "$ARCH" in *64*) BITS=_64 ;; *) BITS=_32 ;; esac
NAME="yh_fastcover${PLAT}${BITS}.so"
mkdir -p "$LIB_DIR"
gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter -I"$JDK_HOME/include" -I"$JDK_HOME/include/linux" \
    -o "$LIB_DIR/$NAME" yh_fastcover.c
echo "built $LIB_DIR/$NAME"
