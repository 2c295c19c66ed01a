/*
 * libspeex_jni: the native side of com.velbetec.speechtrainer.codecs.SpeexJni, over libspeex.
 * Wideband (16 kHz, 320-sample frames). One encoder and one decoder at a time: open() creates
 * them, close() frees them; a lock keeps a worker's encode away from a close on another thread.
 */
#include <jni.h>
#include <pthread.h>
#include <speex/speex.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static void *encoder = NULL;
static void *decoder = NULL;
static SpeexBits encBits;
static SpeexBits decBits;

static void closeCodec(void)
{
	if (encoder) {
		speex_encoder_destroy(encoder);
		speex_bits_destroy(&encBits);
		encoder = NULL;
	}
	if (decoder) {
		speex_decoder_destroy(decoder);
		speex_bits_destroy(&decBits);
		decoder = NULL;
	}
}

JNIEXPORT jint JNICALL Java_com_velbetec_speechtrainer_codecs_SpeexJni_open(JNIEnv *env, jobject obj, jint quality)
{
	int q = quality;
	int enhance = 1;
	pthread_mutex_lock(&lock);
	closeCodec();
	encoder = speex_encoder_init(&speex_wb_mode);
	speex_encoder_ctl(encoder, SPEEX_SET_QUALITY, &q);
	speex_bits_init(&encBits);
	decoder = speex_decoder_init(&speex_wb_mode);
	speex_decoder_ctl(decoder, SPEEX_SET_ENH, &enhance);
	speex_bits_init(&decBits);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_velbetec_speechtrainer_codecs_SpeexJni_getEncoderFrameSize(JNIEnv *env, jobject obj)
{
	int frameSize = 0;
	speex_mode_query(&speex_wb_mode, SPEEX_MODE_FRAME_SIZE, &frameSize);
	return frameSize;
}

/* Encodes frames frames of input from offset into one bit stream; returns its length in bytes. */
JNIEXPORT jint JNICALL Java_com_velbetec_speechtrainer_codecs_SpeexJni_encode(JNIEnv *env, jobject obj,
		jshortArray input, jint offset, jbyteArray output, jint frames)
{
	int frameSize = Java_com_velbetec_speechtrainer_codecs_SpeexJni_getEncoderFrameSize(env, obj);
	jint bytes = 0;
	int i;
	if (offset < 0 || frames < 0 || offset + frames * frameSize > (*env)->GetArrayLength(env, input))
		return 0;
	pthread_mutex_lock(&lock);
	if (encoder) {
		jshort *in = (*env)->GetShortArrayElements(env, input, NULL);
		jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
		speex_bits_reset(&encBits);
		for (i = 0; i < frames; i++)
			speex_encode_int(encoder, in + offset + i * frameSize, &encBits);
		bytes = speex_bits_write(&encBits, (char *) out, (*env)->GetArrayLength(env, output));
		(*env)->ReleaseByteArrayElements(env, output, out, 0);
		(*env)->ReleaseShortArrayElements(env, input, in, JNI_ABORT);
	}
	pthread_mutex_unlock(&lock);
	return bytes;
}

/* Decodes every frame in the first size bytes of input; returns the number of samples written. */
JNIEXPORT jint JNICALL Java_com_velbetec_speechtrainer_codecs_SpeexJni_decode(JNIEnv *env, jobject obj,
		jbyteArray input, jshortArray output, jint size)
{
	int frameSize = Java_com_velbetec_speechtrainer_codecs_SpeexJni_getEncoderFrameSize(env, obj);
	jint capacity = (*env)->GetArrayLength(env, output);
	jint samples = 0;
	if (size < 0 || size > (*env)->GetArrayLength(env, input))
		return 0;
	pthread_mutex_lock(&lock);
	if (decoder) {
		jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
		jshort *out = (*env)->GetShortArrayElements(env, output, NULL);
		speex_bits_read_from(&decBits, (char *) in, size);
		while (samples + frameSize <= capacity && speex_bits_remaining(&decBits) >= 5
				&& speex_decode_int(decoder, &decBits, out + samples) == 0)
			samples += frameSize;
		(*env)->ReleaseShortArrayElements(env, output, out, 0);
		(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
	}
	pthread_mutex_unlock(&lock);
	return samples;
}

JNIEXPORT void JNICALL Java_com_velbetec_speechtrainer_codecs_SpeexJni_close(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	closeCodec();
	pthread_mutex_unlock(&lock);
}
