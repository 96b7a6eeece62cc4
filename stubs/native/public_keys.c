/*
 * Stand-in for the outside native library public_keys, not the real one: the keys are not in
 * the code; they come at run time from the Java system properties "public_keys.sign_key" and
 * "public_keys.pay_key", and are empty when unset.
 */
#include <jni.h>

static jstring get_property(JNIEnv *env, const char *name)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    if (system == NULL) return NULL;
    jmethodID get_property = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    if (get_property == NULL) return NULL;
    jstring key = (*env)->NewStringUTF(env, name);
    if (key == NULL) return NULL;
    jstring def = (*env)->NewStringUTF(env, "");
    if (def == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get_property, key, def);
}

JNIEXPORT jstring JNICALL
Java_com_game_sqdl_main_AppSecurity_getGoogleSignKey(JNIEnv *env, jclass clazz)
{
    return get_property(env, "public_keys.sign_key");
}

JNIEXPORT jstring JNICALL
Java_com_game_sqdl_main_AppSecurity_getGooglePayKey(JNIEnv *env, jclass clazz)
{
    return get_property(env, "public_keys.pay_key");
}
