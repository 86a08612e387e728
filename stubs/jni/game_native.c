/* Stand-in for the game's native side (the Cocos2d-x game library): each of AppActivity's native
 * callbacks prints one line "native <name>: <argument>" to standard output, and appends it to the file
 * that GAME_NATIVE_LOG names when that is set, so that tests can read what the native side received. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static void emit(const char *name, const char *arg) {
    const char *log = getenv("GAME_NATIVE_LOG");
    printf("native %s: %s\n", name, arg);
    fflush(stdout);
    if (log) {
        FILE *f = fopen(log, "a");
        if (f) {
            fprintf(f, "native %s: %s\n", name, arg);
            fclose(f);
        }
    }
}

static void print_string(JNIEnv *env, const char *name, jstring resp) {
    const char *text = resp ? (*env)->GetStringUTFChars(env, resp, NULL) : NULL;
    emit(name, text ? text : "null");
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
    char number[16];
    snprintf(number, sizeof number, "%d", (int) resp);
    emit("onKeyBackDownCallBack", number);
}
