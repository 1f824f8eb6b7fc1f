/*
 * Stand-in for the game's native library (its C++ scenes are not rebuilt here): the game's side
 * of JniNativeClass. It keeps the player's gem count and the wait screen, and says each change
 * as one line through Java's System.out.
 */
#include <jni.h>
#include <stdio.h>

static int gems = 0;

static void say(JNIEnv *env, const char *line)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
			(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/io/PrintStream"),
			"println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_fenberio_candyblast_JniNativeClass_jnigetGems(JNIEnv *env, jclass cls, jint added)
{
	char line[64];
	gems += added;
	snprintf(line, sizeof line, "gems +%d = %d", added, gems);
	say(env, line);
}

JNIEXPORT void JNICALL Java_com_fenberio_candyblast_JniNativeClass_waitScene(JNIEnv *env, jclass cls, jboolean visi)
{
	say(env, visi ? "wait screen shown" : "wait screen hidden");
}
