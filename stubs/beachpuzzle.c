/*
 * Stand-in for the game's native library (libbeachpuzzle.so), which is not in the project: it
 * keeps the weak reference that SharedPrefsHelper hands it and calls back its nativeInit.
 */
#include <jni.h>

static jobject helperRef;

JNIEXPORT void JNICALL
Java_com_solsalix_bundle_lolabeachpuzzle_SharedPrefsHelper_initJNI(JNIEnv *env, jobject thiz, jobject weakSelf)
{
	if (helperRef != NULL)
		(*env)->DeleteGlobalRef(env, helperRef);
	helperRef = (*env)->NewGlobalRef(env, weakSelf);
	jclass helperClass = (*env)->GetObjectClass(env, thiz);
	jmethodID nativeInit = (*env)->GetStaticMethodID(env, helperClass, "nativeInit", "()V");
	(*env)->CallStaticVoidMethod(env, helperClass, nativeInit);
}
