/*
 * Stand-in for the filer's login library: the natives of netapp.util.Login,
 * done with this machine's crypt(3) and getgrouplist(3).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <crypt.h>
#include <grp.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>

/* Does the password psw hash to the stored crypt(3) hash epsw? */
JNIEXPORT jboolean JNICALL Java_netapp_util_Login_crypt(JNIEnv *env, jobject self, jstring psw, jstring epsw)
{
	struct crypt_data *cd;
	const char *p, *e;
	char *h;
	jboolean ok = JNI_FALSE;

	if (psw == NULL || epsw == NULL || (cd = calloc(1, sizeof *cd)) == NULL)
		return JNI_FALSE;
	p = (*env)->GetStringUTFChars(env, psw, NULL);
	e = (*env)->GetStringUTFChars(env, epsw, NULL);
	h = crypt_r(p, e, cd);
	if (h != NULL && h[0] != '*' && e[0] != 0 && strcmp(h, e) == 0)
		ok = JNI_TRUE;
	(*env)->ReleaseStringUTFChars(env, psw, p);
	(*env)->ReleaseStringUTFChars(env, epsw, e);
	free(cd);
	return ok;
}

/* The groups name belongs to besides its own gid */
JNIEXPORT jintArray JNICALL Java_netapp_util_Login_get_1groups(JNIEnv *env, jobject self, jstring name, jint gid)
{
	const char *u;
	gid_t *g = NULL;
	jint *out;
	int n = 16, i, k = 0;
	jintArray a;

	if (name == NULL)
		return (*env)->NewIntArray(env, 0);
	u = (*env)->GetStringUTFChars(env, name, NULL);
	for (;;) {
		gid_t *t = realloc(g, n * sizeof *g);

		if (t == NULL) {
			n = 0;
			break;
		}
		g = t;
		if (getgrouplist(u, gid, g, &n) >= 0)
			break;
	}
	(*env)->ReleaseStringUTFChars(env, name, u);
	out = malloc((n > 0 ? n : 1) * sizeof *out);
	for (i = 0; out != NULL && i < n; i++)
		if ((jint) g[i] != gid)
			out[k++] = g[i];
	free(g);
	a = (*env)->NewIntArray(env, k);
	if (a != NULL && k > 0)
		(*env)->SetIntArrayRegion(env, a, 0, k, out);
	free(out);
	return a;
}
