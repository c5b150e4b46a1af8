/*
 * Stand-in for the native library "rel-downloader" (librel-downloader.so, outside code not
 * shipped here), which DownloadManager loads and whose functions are the native methods of
 * com.peltavel.downloader.JniHelper.
 *
 * The ranged HTTP downloads themselves run in Java threads of
 * com.peltavel.downloader.rel.RelLoader (stubs/java), which only queue what happens. This library
 * is the pump the Java side expects: a load added starts JniHelper's load timer, every tick
 * (nativeTimerMainHandle, on the download handler thread) hands the queued events to
 * JniHelper.loadNotify and JniHelper.loadProcess, and the timer is stopped again once nothing is
 * loading and nothing is queued.
 *
 * Built by the Maven build with plain gcc (see pom.xml), for the machine it runs on.
 */
#include <jni.h>

#define LOADER "com/peltavel/downloader/rel/RelLoader"
#define EVENT  "com/peltavel/downloader/rel/RelLoader$Event"

/* whether JniHelper's load timer has been started and not stopped since */
static volatile int timer_on = 0;

/* FindClass inside a native method uses the class loader of JniHelper, as needed. */
static jclass loader(JNIEnv *env)
{
	return (*env)->FindClass(env, LOADER);
}

static void call_helper(JNIEnv *env, jclass helper, const char *name)
{
	jmethodID m = (*env)->GetStaticMethodID(env, helper, name, "()V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, helper, m);
}

/* Hands every queued event to JniHelper; stops the timer when the loader is idle. */
static void pump(JNIEnv *env, jclass helper)
{
	jclass cl = loader(env);
	jclass ev;
	jmethodID poll, idle, notify, process;
	jfieldID f_name, f_state, f_inc, f_cur, f_total;
	if (cl == NULL)
		return;
	ev = (*env)->FindClass(env, EVENT);
	if (ev == NULL)
		return;
	poll = (*env)->GetStaticMethodID(env, cl, "poll", "()L" EVENT ";");
	idle = (*env)->GetStaticMethodID(env, cl, "idle", "()Z");
	notify = (*env)->GetStaticMethodID(env, helper, "loadNotify", "(Ljava/lang/String;I)V");
	process = (*env)->GetStaticMethodID(env, helper, "loadProcess", "(Ljava/lang/String;JJJ)V");
	f_name = (*env)->GetFieldID(env, ev, "name", "Ljava/lang/String;");
	f_state = (*env)->GetFieldID(env, ev, "state", "I");
	f_inc = (*env)->GetFieldID(env, ev, "increment", "J");
	f_cur = (*env)->GetFieldID(env, ev, "current", "J");
	f_total = (*env)->GetFieldID(env, ev, "total", "J");
	if (poll == NULL || idle == NULL || notify == NULL || process == NULL || f_name == NULL
			|| f_state == NULL || f_inc == NULL || f_cur == NULL || f_total == NULL)
		return;

	for (;;) {
		jobject e = (*env)->CallStaticObjectMethod(env, cl, poll);
		jobject name;
		jint state;
		if ((*env)->ExceptionCheck(env) || e == NULL)
			break;
		name = (*env)->GetObjectField(env, e, f_name);
		state = (*env)->GetIntField(env, e, f_state);
		if (state < 0)
			(*env)->CallStaticVoidMethod(env, helper, process, name,
					(*env)->GetLongField(env, e, f_inc),
					(*env)->GetLongField(env, e, f_cur),
					(*env)->GetLongField(env, e, f_total));
		else
			(*env)->CallStaticVoidMethod(env, helper, notify, name, state);
		(*env)->DeleteLocalRef(env, name);
		(*env)->DeleteLocalRef(env, e);
		if ((*env)->ExceptionCheck(env))
			return;	/* the callback's exception goes on to the Java caller */
	}
	if ((*env)->ExceptionCheck(env))
		return;
	if (timer_on && (*env)->CallStaticBooleanMethod(env, cl, idle)) {
		timer_on = 0;
		call_helper(env, helper, "stopLoadTimer");
	}
}

JNIEXPORT void JNICALL Java_com_peltavel_downloader_JniHelper_nativeInit(JNIEnv *env, jclass helper,
		jstring path)
{
	jclass cl = loader(env);
	jmethodID m;
	if (cl == NULL)
		return;
	m = (*env)->GetStaticMethodID(env, cl, "init", "(Ljava/lang/String;)V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, cl, m, path);
}

JNIEXPORT void JNICALL Java_com_peltavel_downloader_JniHelper_nativeLoadEventHandle(JNIEnv *env,
		jclass helper)
{
	pump(env, helper);
}

JNIEXPORT void JNICALL Java_com_peltavel_downloader_JniHelper_nativeCmdEventHandle(JNIEnv *env,
		jclass helper)
{
	pump(env, helper);
}

JNIEXPORT void JNICALL Java_com_peltavel_downloader_JniHelper_nativeTimerMainHandle(JNIEnv *env,
		jclass helper)
{
	pump(env, helper);
}

/* Returns the task number (> 0) of the load, or a number <= 0 when it cannot be added. */
JNIEXPORT jint JNICALL Java_com_peltavel_downloader_JniHelper_nativeLoadEx(JNIEnv *env, jclass helper,
		jstring name, jstring hash, jstring filename, jlong from, jlong to)
{
	jclass cl = loader(env);
	jmethodID m;
	jint id;
	if (cl == NULL)
		return -1;
	m = (*env)->GetStaticMethodID(env, cl, "add",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JJ)I");
	if (m == NULL)
		return -1;
	id = (*env)->CallStaticIntMethod(env, cl, m, name, hash, filename, from, to);
	if ((*env)->ExceptionCheck(env))
		return -1;
	if (id > 0 && !timer_on) {
		timer_on = 1;
		call_helper(env, helper, "startLoadTimer");
	}
	return id;
}

JNIEXPORT void JNICALL Java_com_peltavel_downloader_JniHelper_nativeExit(JNIEnv *env, jclass helper)
{
	jclass cl = loader(env);
	jmethodID m;
	timer_on = 0;
	if (cl == NULL)
		return;
	m = (*env)->GetStaticMethodID(env, cl, "exit", "()V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, cl, m);
}

JNIEXPORT void JNICALL Java_com_peltavel_downloader_JniHelper_nativeAddHost(JNIEnv *env, jclass helper,
		jstring hash, jstring host, jlong port)
{
	jclass cl = loader(env);
	jmethodID m;
	if (cl == NULL)
		return;
	m = (*env)->GetStaticMethodID(env, cl, "addHost", "(Ljava/lang/String;Ljava/lang/String;J)V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, cl, m, hash, host, port);
}

JNIEXPORT void JNICALL Java_com_peltavel_downloader_JniHelper_nativeStop(JNIEnv *env, jclass helper,
		jstring name)
{
	jclass cl = loader(env);
	jmethodID m;
	if (cl == NULL)
		return;
	m = (*env)->GetStaticMethodID(env, cl, "stop", "(Ljava/lang/String;)V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, cl, m, name);
}
