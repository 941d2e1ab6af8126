/*
 * Stand-in for the native side of the app's JNI libraries. Each native method forwards its
 * name and arguments to the engine stand-in, mailengine.Engine.call(String, String[]), and
 * returns its reply. No mail logic lives here.
 */
#ifndef FORWARD_H
#define FORWARD_H
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static jstring forward(JNIEnv *env, const char *method, int argc, jstring *argv)
{
    jclass engine = (*env)->FindClass(env, "mailengine/Engine");
    if (engine == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jmethodID call = (*env)->GetStaticMethodID(env, engine, "call",
            "(Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/String;");
    if (call == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jobjectArray args = (*env)->NewObjectArray(env, argc, stringClass, NULL);
    for (int i = 0; i < argc; i++) {
        (*env)->SetObjectArrayElement(env, args, i, argv[i]);
    }
    jstring name = (*env)->NewStringUTF(env, method);
    jstring reply = (jstring) (*env)->CallStaticObjectMethod(env, engine, call, name, args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return reply;
}

static inline jstring numberString(JNIEnv *env, long long value)
{
    char text[32];
    snprintf(text, sizeof text, "%lld", value);
    return (*env)->NewStringUTF(env, text);
}

static inline jint replyToInt(JNIEnv *env, jstring reply)
{
    if (reply == NULL) {
        return -1;
    }
    const char *text = (*env)->GetStringUTFChars(env, reply, NULL);
    jint value = (jint) atoi(text);
    (*env)->ReleaseStringUTFChars(env, reply, text);
    return value;
}

/* String m(String) and String m() of class CLS (its JNI-mangled name), forwarded as PREFIX.m */
#define FORWARD_1(CLS, PREFIX, NAME) \
    JNIEXPORT jstring JNICALL Java_##CLS##_##NAME(JNIEnv *env, jobject self, jstring arg) \
    { return forward(env, PREFIX #NAME, 1, &arg); }
#define FORWARD_0(CLS, PREFIX, NAME) \
    JNIEXPORT jstring JNICALL Java_##CLS##_##NAME(JNIEnv *env, jobject self) \
    { return forward(env, PREFIX #NAME, 0, NULL); }

#endif
