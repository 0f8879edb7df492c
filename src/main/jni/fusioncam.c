/*
 * FusionCam's native part: pins a frame's byte array so that the game can read its bytes at an
 * address, and releases that pin again.
 */
#include <jni.h>
#include <stdint.h>

JNIEXPORT jlong JNICALL Java_com_selvotra_fusioncam_FusionCamAndroid_pinArray(JNIEnv *env, jclass clazz,
        jbyteArray source) {

    return (jlong)(intptr_t)(*env)->GetByteArrayElements(env, source, NULL);

}

JNIEXPORT void JNICALL Java_com_selvotra_fusioncam_FusionCamAndroid_releaseArray(JNIEnv *env, jclass clazz,
        jbyteArray source, jlong obj) {

    (*env)->ReleaseByteArrayElements(env, source, (jbyte *)(intptr_t)obj, JNI_ABORT);

}
