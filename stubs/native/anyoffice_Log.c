/* Stand-in for libanyoffice_Log: the file log behind com.huawei.anyoffice.log.L, forwarded. */
#include "forward.h"

JNIEXPORT jint JNICALL Java_com_huawei_anyoffice_log_L_Init(JNIEnv *env, jobject self,
        jstring fileName, jstring logFileName)
{
    jstring args[2] = { fileName, logFileName };
    return replyToInt(env, forward(env, "log.Init", 2, args));
}

JNIEXPORT jint JNICALL Java_com_huawei_anyoffice_log_L_writeLogToFile(JNIEnv *env, jclass cls,
        jint level, jstring tag, jstring msg)
{
    jstring args[3] = { numberString(env, level), tag, msg };
    return replyToInt(env, forward(env, "log.writeLogToFile", 3, args));
}
