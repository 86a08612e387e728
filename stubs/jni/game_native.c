/* Stand-in for the game's native side (the Cocos2d-x game library): each of AppActivity's native
 * callbacks prints one line "native <name>: <argument>" to standard output. */
#include <jni.h>
#include <stdio.h>

static void print_string(JNIEnv *env, const char *name, jstring resp) {
    const char *text = resp ? (*env)->GetStringUTFChars(env, resp, NULL) : NULL;
    printf("native %s: %s\n", name, text ? text : "null");
    fflush(stdout);
    if (text) {
        (*env)->ReleaseStringUTFChars(env, resp, text);
    }
}

JNIEXPORT void JNICALL Java_com_veltalio_ygtw_AppActivity_onLoginCallBack(JNIEnv *env, jclass cls, jstring resp) {
    print_string(env, "onLoginCallBack", resp);
}

JNIEXPORT void JNICALL Java_com_veltalio_ygtw_AppActivity_onLoginOutCallBack(JNIEnv *env, jclass cls, jstring resp) {
    print_string(env, "onLoginOutCallBack", resp);
}

JNIEXPORT void JNICALL Java_com_veltalio_ygtw_AppActivity_onPayCallBack(JNIEnv *env, jclass cls, jstring resp) {
    print_string(env, "onPayCallBack", resp);
}

JNIEXPORT void JNICALL Java_com_veltalio_ygtw_AppActivity_onBindCallBack(JNIEnv *env, jclass cls, jstring resp) {
    print_string(env, "onBindCallBack", resp);
}

JNIEXPORT void JNICALL Java_com_veltalio_ygtw_AppActivity_onShareCallBack(JNIEnv *env, jclass cls, jstring resp) {
    print_string(env, "onShareCallBack", resp);
}

JNIEXPORT void JNICALL Java_com_veltalio_ygtw_AppActivity_onKeyBackDownCallBack(JNIEnv *env, jclass cls, jint resp) {
    printf("native onKeyBackDownCallBack: %d\n", (int) resp);
    fflush(stdout);
}
