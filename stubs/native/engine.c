/*
 * Stand-in for the native game engine, which can't be had: every native method of JNILib and
 * JNIChartboost, each printing its name and arguments as "engine: name(args)" on System.out.
 * Built by the build into libjni.so and libmegjb.so.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *fmt, ...)
{
	char line[2048];
	va_list args;
	va_start(args, fmt);
	vsnprintf(line, sizeof line, fmt, args);
	va_end(args);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* A Java string as C text, for the length of one call. */
#define TEXT(s) const char *s##_c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL
#define FREE(s) if (s) (*env)->ReleaseStringUTFChars(env, s, s##_c)

#define F(name) JNIEXPORT void JNICALL Java_com_alnetia_tf_JNILib_##name
#define NONE(name) F(name)(JNIEnv *env, jclass c) { say(env, "engine: " #name "()"); }
#define INT(name) F(name)(JNIEnv *env, jclass c, jint i) { say(env, "engine: " #name "(%d)", i); }
#define BOOL(name) F(name)(JNIEnv *env, jclass c, jboolean b) { say(env, "engine: " #name "(%s)", b ? "true" : "false"); }
#define STR(name) F(name)(JNIEnv *env, jclass c, jstring s) { TEXT(s); say(env, "engine: " #name "(%s)", s_c); FREE(s); }
#define INT_STR(name) F(name)(JNIEnv *env, jclass c, jint i, jstring s) { TEXT(s); say(env, "engine: " #name "(%d, %s)", i, s_c); FREE(s); }
#define STR2(name) F(name)(JNIEnv *env, jclass c, jstring s, jstring t) { TEXT(s); TEXT(t); say(env, "engine: " #name "(%s, %s)", s_c, t_c); FREE(s); FREE(t); }

NONE(step) STR(init) NONE(onStart) NONE(onStop) NONE(onRestart) NONE(onResume) NONE(onPause) NONE(onDestroy)
STR(setPackageName) NONE(musicFinished) INT(soundLoaded) INT(keyPress) STR(iapPurchaseResponse)
NONE(enterTextOnKeyboardDone) INT(adAdmobLoadGood) INT(adAdmobLoadBad)
INT_STR(webNodeReceivedError) INT_STR(webNodePageFinished) INT_STR(webNodeLoadUrl)
NONE(handleTouches) NONE(handleKeypresses) BOOL(canPlayBackgroundMusic) BOOL(canPlaySoundEffects)
STR2(setLocales) STR(setUserDocumentsDir) STR(setApplicationDocumentsDir)

F(nativeResize)(JNIEnv *env, jclass c, jint width, jint height, jfloat density)
{
	say(env, "engine: nativeResize(%d, %d, %.2f)", width, height, density);
}

F(touch)(JNIEnv *env, jclass c, jint index, jint e, jfloat x, jfloat y)
{
	say(env, "engine: touch(%d, %d, %.1f, %.1f)", index, e, x, y);
}

F(enterTextOnKeyboard)(JNIEnv *env, jclass c, jstring text, jint pos, jint count, jint after)
{
	TEXT(text);
	say(env, "engine: enterTextOnKeyboard(%s, %d, %d, %d)", text_c, pos, count, after);
	FREE(text);
}

F(accelerometer)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z)
{
	say(env, "engine: accelerometer(%.2f, %.2f, %.2f)", x, y, z);
}

F(iapRegisterFromStore)(JNIEnv *env, jclass c, jstring sku, jstring title, jstring description, jstring price, jstring type)
{
	TEXT(sku); TEXT(title); TEXT(description); TEXT(price); TEXT(type);
	say(env, "engine: iapRegisterFromStore(%s, %s, %s, %s, %s)", sku_c, title_c, description_c, price_c, type_c);
	FREE(sku); FREE(title); FREE(description); FREE(price); FREE(type);
}

#undef F
#define F(name) JNIEXPORT void JNICALL Java_com_alnetia_tf_JNIChartboost_##name
STR(tfChartboostDidDismissInterstitial) STR(tfChartboostDidCloseInterstitial) STR(tfChartboostDidClickInterstitial)
