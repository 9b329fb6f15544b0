/*
 * Stand-in for the native library "tts" (libtts.so) that com.belsalor.tts.SynthProxy loads; the
 * real library and its voice data cannot be had. Own code, written from SynthProxy's callers: it
 * speaks through Debian's espeak-ng (libespeak-ng-dev, Mandarin voice "cmn") instead of the voice
 * data the real one reads from the assets. JniSpeak synthesises on the calling thread into the
 * SynthesisCallback: start(rate, 16-bit PCM, mono), audioAvailable chunks of at most
 * getMaxBufferSize() bytes, then done(), or error() when synthesis fails. Speed and pitch arrive
 * as -32768..32767 (0 = normal), volume as 0..100 percent. JniStop makes a running JniSpeak
 * return. espeak-ng cannot be shut down and set up again in one process, so it stays up once
 * JniCreate has set it up, and JniDestory frees nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <espeak-ng/speak_lib.h>

#define SPEED 0x502
#define PITCH 0x503
#define VOLUME 0x504

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int sampleRate;          /* > 0 once espeak-ng is up */
static volatile int stopping;
static int ids[16], vals[16], count;

/* What the espeak-ng callback writes into, set for the length of one JniSpeak. */
static JNIEnv *env;
static jobject callback;
static jmethodID audioAvailable;
static jbyteArray chunk;
static int chunkSize, failed;

static int param(int id, int fallback) {
    for (int i = 0; i < count; i++) if (ids[i] == id) return vals[i];
    return fallback;
}

static int onAudio(short *wav, int samples, espeak_EVENT *events) {
    const jbyte *bytes = (const jbyte *) wav;
    int length = samples * 2;
    for (int off = 0; off < length && !stopping && !failed; off += chunkSize) {
        int n = length - off < chunkSize ? length - off : chunkSize;
        (*env)->SetByteArrayRegion(env, chunk, 0, n, bytes + off);
        if ((*env)->CallIntMethod(env, callback, audioAvailable, chunk, 0, n) != 0
                || (*env)->ExceptionCheck(env)) failed = 1;
    }
    return stopping || failed;
}

JNIEXPORT jint JNICALL Java_com_belsalor_tts_SynthProxy_JniCreate(JNIEnv *e, jclass c, jobject assets, jstring path) {
    pthread_mutex_lock(&lock);
    if (sampleRate <= 0) {
        sampleRate = espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 100, NULL, 0);
        if (sampleRate > 0 && espeak_SetVoiceByName("cmn") != EE_OK) sampleRate = 0;
        if (sampleRate > 0) espeak_SetSynthCallback(onAudio);
    }
    int ok = sampleRate > 0;
    pthread_mutex_unlock(&lock);
    if (!ok) (*e)->ThrowNew(e, (*e)->FindClass(e, "java/lang/IllegalStateException"), "espeak-ng: no voice cmn");
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_belsalor_tts_SynthProxy_JniDestory(JNIEnv *e, jclass c) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belsalor_tts_SynthProxy_JniGetParam(JNIEnv *e, jclass c, jint id) {
    pthread_mutex_lock(&lock);
    int v = param(id, id == VOLUME ? 100 : 0);
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT jint JNICALL Java_com_belsalor_tts_SynthProxy_JniSetParam(JNIEnv *e, jclass c, jint id, jint value) {
    pthread_mutex_lock(&lock);
    int i = 0;
    while (i < count && ids[i] != id) i++;
    if (i < 16) {
        ids[i] = id;
        vals[i] = value;
        if (i == count) count++;
    }
    pthread_mutex_unlock(&lock);
    return i < 16 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_belsalor_tts_SynthProxy_JniStop(JNIEnv *e, jclass c) {
    stopping = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belsalor_tts_SynthProxy_JniSpeak(JNIEnv *e, jclass c, jstring text, jobject cb) {
    pthread_mutex_lock(&lock);
    stopping = 0;
    failed = 0;
    if (sampleRate <= 0 || text == NULL || cb == NULL) {
        pthread_mutex_unlock(&lock);
        return -1;
    }
    int speed = param(SPEED, 0), pitch = param(PITCH, 0);
    espeak_SetParameter(espeakRATE, speed >= 0 ? espeakRATE_NORMAL + speed * (espeakRATE_MAXIMUM - espeakRATE_NORMAL) / 32767
            : espeakRATE_NORMAL + speed * (espeakRATE_NORMAL - espeakRATE_MINIMUM) / 32768, 0);
    espeak_SetParameter(espeakPITCH, 50 + pitch * 50 / 32768, 0);
    espeak_SetParameter(espeakVOLUME, param(VOLUME, 100), 0);

    jclass type = (*e)->GetObjectClass(e, cb);
    int ret = -2;
    if ((*e)->CallIntMethod(e, cb, (*e)->GetMethodID(e, type, "start", "(III)I"), sampleRate, 2001, 1) == 0
            && !(*e)->ExceptionCheck(e)) {
        env = e;
        callback = cb;
        audioAvailable = (*e)->GetMethodID(e, type, "audioAvailable", "([BII)I");
        chunkSize = (*e)->CallIntMethod(e, cb, (*e)->GetMethodID(e, type, "getMaxBufferSize", "()I"));
        if (chunkSize <= 0) chunkSize = 4096;
        chunk = (*e)->NewByteArray(e, chunkSize);
        const char *utf = (*e)->GetStringUTFChars(e, text, NULL);
        espeak_ERROR err = espeak_Synth(utf, strlen(utf) + 1, 0, POS_CHARACTER, 0, espeakCHARS_UTF8, NULL, NULL);
        (*e)->ReleaseStringUTFChars(e, text, utf);
        (*e)->DeleteLocalRef(e, chunk);
        if (stopping) {
            ret = 0;
        } else if (err != EE_OK || failed) {
            (*e)->ExceptionClear(e);
            (*e)->CallVoidMethod(e, cb, (*e)->GetMethodID(e, type, "error", "()V"));
            ret = -3;
        } else {
            ret = (*e)->CallIntMethod(e, cb, (*e)->GetMethodID(e, type, "done", "()I")) == 0 ? 0 : -4;
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}
