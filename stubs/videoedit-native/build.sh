#!/bin/bash
# Builds the native stand-ins (libVideoEdit, libffmpeg, libopenh264) for this machine with gcc into
# target/native, which the tests have on java.library.path. $1: the JDK home (for jni.h).
set -e
J=$1; D=target/native; S=stubs/videoedit-native
mkdir -p $D
for n in VideoEdit ffmpeg openh264; do
  gcc -shared -fPIC -O2 -Wall -I$J/include -I$J/include/linux -o $D/lib$n.so $S/$n.c
done
