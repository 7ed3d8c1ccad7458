/*
 * Stand-in for libimagepipeline, Fresco's native image-pipeline library, which has no build for
 * this machine. Only the natives that are called are here: those of
 * com.facebook.imagepipeline.memory.NativeMemoryChunk, which keeps an encoded image in memory
 * outside the Java heap. Each does the plain memory work on the chunk's address.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_facebook_imagepipeline_memory_NativeMemoryChunk_##name
#define PTR(address) ((uint8_t *) (intptr_t) (address))

JNIEXPORT jlong JNICALL FN(nativeAllocate)(JNIEnv *env, jclass cls, jint size) {
    return (jlong) (intptr_t) malloc((size_t) size);
}

JNIEXPORT void JNICALL FN(nativeFree)(JNIEnv *env, jclass cls, jlong address) {
    free(PTR(address));
}

JNIEXPORT void JNICALL FN(nativeCopyToByteArray)(JNIEnv *env, jclass cls, jlong address, jbyteArray array,
                                                 jint offset, jint count) {
    (*env)->SetByteArrayRegion(env, array, offset, count, (const jbyte *) PTR(address));
}

JNIEXPORT void JNICALL FN(nativeCopyFromByteArray)(JNIEnv *env, jclass cls, jlong address, jbyteArray array,
                                                   jint offset, jint count) {
    (*env)->GetByteArrayRegion(env, array, offset, count, (jbyte *) PTR(address));
}

JNIEXPORT void JNICALL FN(nativeMemcpy)(JNIEnv *env, jclass cls, jlong destination, jlong source, jint count) {
    memmove(PTR(destination), PTR(source), (size_t) count);
}

JNIEXPORT jbyte JNICALL FN(nativeReadByte)(JNIEnv *env, jclass cls, jlong address) {
    return *(jbyte *) PTR(address);
}
