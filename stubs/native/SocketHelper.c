/*
 * Stand-in for the native library libSocketHelper.so that com.pritatix.sdk.SocketHelper loads.
 * It defines only the natives that Java code calls. It decodes nothing and holds no hidden value:
 * the key and salt getters (G1..G5) and the decrypting calls (B, D) return "", and the encrypting
 * calls (A, C) hand back their input.
 */
#include <jni.h>

static jstring empty(JNIEnv *env) { return (*env)->NewStringUTF(env, ""); }

JNIEXPORT jstring JNICALL Java_com_pritatix_sdk_SocketHelper_A(JNIEnv *env, jclass c, jstring s) { return s; }
JNIEXPORT jstring JNICALL Java_com_pritatix_sdk_SocketHelper_C(JNIEnv *env, jclass c, jstring s) { return s; }
JNIEXPORT jstring JNICALL Java_com_pritatix_sdk_SocketHelper_B(JNIEnv *env, jclass c, jstring s) { return empty(env); }
JNIEXPORT jstring JNICALL Java_com_pritatix_sdk_SocketHelper_D(JNIEnv *env, jclass c, jstring s) { return empty(env); }
JNIEXPORT jstring JNICALL Java_com_pritatix_sdk_SocketHelper_G1(JNIEnv *env, jclass c) { return empty(env); }
JNIEXPORT jstring JNICALL Java_com_pritatix_sdk_SocketHelper_G2(JNIEnv *env, jclass c) { return empty(env); }
JNIEXPORT jstring JNICALL Java_com_pritatix_sdk_SocketHelper_G3(JNIEnv *env, jclass c) { return empty(env); }
JNIEXPORT jstring JNICALL Java_com_pritatix_sdk_SocketHelper_G4(JNIEnv *env, jclass c) { return empty(env); }
JNIEXPORT jstring JNICALL Java_com_pritatix_sdk_SocketHelper_G5(JNIEnv *env, jclass c) { return empty(env); }
