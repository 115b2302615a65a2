/*
 * Stand-in for a host we lack: the GSM modem that the native method
 * dorvetix.mobile.sms.SendSMS.Send drives. Instead of sending, it appends one line per message to
 * target/mailserver/logs/sms.log, relative to the working directory (the web application runs in
 * 002_dorvetix on the mail-server directory target/mailserver):
 *   port=<port> baud=<baud> smsc=<smsc> to=<number> text=<the text bytes in hex>
 * and returns 0 (sent), or 1 when the file cannot be written. The stubs build compiles it into
 * stubs/target/SendSMS.so, which web.xml names in server.lib.
 */
#include <jni.h>
#include <stdio.h>

static void putString(JNIEnv *env, FILE *f, const char *name, jstring s)
{
	const char *c = s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
	fprintf(f, "%s=%s ", name, c == NULL ? "" : c);
	if (c != NULL)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jint JNICALL Java_dorvetix_mobile_sms_SendSMS_Send(JNIEnv *env, jobject self,
	jstring port, jint baudrate, jstring smsc, jstring to, jbyteArray msg)
{
	FILE *f = fopen("target/mailserver/logs/sms.log", "a");
	if (f == NULL)
		return 1;
	putString(env, f, "port", port);
	fprintf(f, "baud=%d ", (int) baudrate);
	putString(env, f, "smsc", smsc);
	putString(env, f, "to", to);
	fprintf(f, "text=");
	if (msg != NULL)
	{
		jsize n = (*env)->GetArrayLength(env, msg);
		jbyte *b = (*env)->GetByteArrayElements(env, msg, NULL);
		for (jsize i = 0; i < n; i++)
			fprintf(f, "%02x", (unsigned char) b[i]);
		(*env)->ReleaseByteArrayElements(env, msg, b, JNI_ABORT);
	}
	fprintf(f, "\n");
	fclose(f);
	return 0;
}
