/* MediaAudioEncoderFaac's natives: 16-bit PCM in, one ADTS frame out per getOutput, on FAAC. */
#include <jni.h>
#include <string.h>
#include <faac.h>

#define PENDING_SIZE 65536

static struct {
    faacEncHandle faac;
    unsigned long inputSamples, maxOutputBytes;
    unsigned char pending[PENDING_SIZE];  /* ADTS frames waiting for getOutput */
    int pendingLen;
} g;

static jfieldID field(JNIEnv *env, jobject unit, const char *name, const char *sig)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, unit), name, sig);
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_media_MediaAudioEncoderFaac_nativeInit(JNIEnv *env,
        jobject thiz, jint sampleRate, jint channels, jint bitrate, jint bitsPerSample)
{
    if (g.faac)
        faacEncClose(g.faac);
    g.faac = faacEncOpen(sampleRate, channels, &g.inputSamples, &g.maxOutputBytes);
    if (!g.faac || bitsPerSample != 16)
        return -1;
    faacEncConfigurationPtr config = faacEncGetCurrentConfiguration(g.faac);
    config->aacObjectType = LOW;
    config->inputFormat = FAAC_INPUT_16BIT;
    config->outputFormat = 1;  /* ADTS */
    config->bitRate = bitrate / channels;
    return faacEncSetConfiguration(g.faac, config) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_media_MediaAudioEncoderFaac_nativeStart(JNIEnv *env,
        jobject thiz)
{
    g.pendingLen = 0;
    return g.faac ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_media_MediaAudioEncoderFaac_nativeSetInput(JNIEnv *env,
        jobject thiz, jobject unit)
{
    jbyteArray data = (*env)->GetObjectField(env, unit, field(env, unit, "mData", "[B"));
    int samples = (*env)->GetIntField(env, unit, field(env, unit, "mLength", "I")) / 2;
    if (!g.faac || data == NULL)
        return -1;
    jbyte *pcm = (*env)->GetByteArrayElements(env, data, NULL);
    int written = 0;
    for (int done = 0; done < samples; done += g.inputSamples) {
        int n = samples - done < (int)g.inputSamples ? samples - done : (int)g.inputSamples;
        if (g.pendingLen + (int)g.maxOutputBytes > PENDING_SIZE)
            break;
        int len = faacEncEncode(g.faac, (int32_t *)(pcm + done * 2), n, g.pending + g.pendingLen,
                                g.maxOutputBytes);
        if (len > 0) {
            g.pendingLen += len;
            written += len;
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, pcm, JNI_ABORT);
    return written;
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_media_MediaAudioEncoderFaac_nativeGetOutput(JNIEnv *env,
        jobject thiz, jobject unit)
{
    if (g.pendingLen < 7)
        return -1;
    /* the 13-bit frame length of the ADTS header, header included */
    int len = ((g.pending[3] & 0x03) << 11) | (g.pending[4] << 3) | (g.pending[5] >> 5);
    jbyteArray data = (*env)->GetObjectField(env, unit, field(env, unit, "mData", "[B"));
    if (len > g.pendingLen || data == NULL || len > (*env)->GetArrayLength(env, data))
        return -1;
    (*env)->SetByteArrayRegion(env, data, 0, len, (jbyte *)g.pending);
    (*env)->SetIntField(env, unit, field(env, unit, "mLength", "I"), len);
    g.pendingLen -= len;
    memmove(g.pending, g.pending + len, g.pendingLen);
    return len;
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_media_MediaAudioEncoderFaac_nativeStop(JNIEnv *env,
        jobject thiz)
{
    g.pendingLen = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_media_MediaAudioEncoderFaac_nativeUninit(JNIEnv *env,
        jobject thiz)
{
    if (g.faac)
        faacEncClose(g.faac);
    g.faac = NULL;
    return 0;
}
