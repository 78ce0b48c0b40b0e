/* JNI part of berserker.android.apps.sshdroid.CryptLib: crypt(3) for the server's password hash. */
#include <jni.h>
#include <crypt.h>

JNIEXPORT jstring JNICALL Java_berserker_android_apps_sshdroid_CryptLib_crypt(JNIEnv *env, jclass cls, jstring key, jstring salt)
{
	const char *k = (*env)->GetStringUTFChars(env, key, NULL);
	const char *s = (*env)->GetStringUTFChars(env, salt, NULL);
	struct crypt_data data = {0};
	const char *hash = crypt_r(k, s, &data);
	(*env)->ReleaseStringUTFChars(env, key, k);
	(*env)->ReleaseStringUTFChars(env, salt, s);
	return (hash == NULL || hash[0] == '*') ? NULL : (*env)->NewStringUTF(env, hash);
}
