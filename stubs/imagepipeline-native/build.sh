#!/bin/bash
# Builds the native stand-in libimagepipeline for this machine with gcc into target/native, which
# the tests have on java.library.path. $1: the JDK home (for jni.h).
set -e
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I$1/include -I$1/include/linux -o target/native/libimagepipeline.so stubs/imagepipeline-native/imagepipeline.c
