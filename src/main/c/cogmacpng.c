/* The native library cogmacpng: zlib's crc32, deflate and inflate over direct ByteBuffers, for
 * NativeCrc and NativeZLib. Positions and lengths arrive in the int[] layouts that the Java fills. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <zlib.h>

/* One NativeZLib object's zlib state; mode says which stream is open, if any. */
typedef struct {
    z_stream z;
    int mode;
} Stream;

enum { NONE, DEFLATING, INFLATING };

static Bytef *address(JNIEnv *env, jobject buf, jint pos) {
    return (Bytef *)(*env)->GetDirectBufferAddress(env, buf) + pos;
}

static void end(Stream *s) {
    if (s->mode == DEFLATING)
        deflateEnd(&s->z);
    else if (s->mode == INFLATING)
        inflateEnd(&s->z);
    s->mode = NONE;
}

/* Runs one zlib call. With input: input at pos[0] for pos[1] bytes, output at pos[2] for pos[3];
 * without (flush): output at pos[0] for pos[1]. The new positions go back into the same slots. */
static jint run(JNIEnv *env, Stream *s, int (*call)(z_streamp, int), int flush, jobject in,
        jobject out, jintArray pos) {
    jint p[4];
    int o = in ? 2 : 0;
    (*env)->GetIntArrayRegion(env, pos, 0, o + 2, p);
    s->z.next_in = in ? address(env, in, p[0]) : Z_NULL;
    s->z.avail_in = in ? p[1] : 0;
    s->z.next_out = address(env, out, p[o]);
    s->z.avail_out = p[o + 1];
    int ret = call(&s->z, flush);
    if (in)
        p[0] += p[1] - s->z.avail_in;
    p[o] += p[o + 1] - s->z.avail_out;
    (*env)->SetIntArrayRegion(env, pos, 0, o + 1, p);
    return ret;
}

/* Opens a stream of the given mode unless one is open; a new deflate stream starts at the level of
 * the first call after init() or clear(). */
static int start(Stream *s, int mode, int level) {
    if (s->mode == mode)
        return Z_OK;
    end(s);
    int ret = mode == DEFLATING ? deflateInit(&s->z, level) : inflateInit(&s->z);
    if (ret == Z_OK)
        s->mode = mode;
    return ret;
}

JNIEXPORT jint JNICALL Java_alravex_png_NativeCrc_updateCrc(JNIEnv *env, jclass cls, jint crc,
        jobject buf, jint pos, jint len) {
    return (jint)crc32((uint32_t)crc, address(env, buf, pos), (uInt)len);
}

JNIEXPORT jlong JNICALL Java_alravex_png_NativeZLib_init(JNIEnv *env, jobject self) {
    return (jlong)(intptr_t)calloc(1, sizeof(Stream));
}

JNIEXPORT void JNICALL Java_alravex_png_NativeZLib_dispose(JNIEnv *env, jobject self, jlong ptr) {
    end((Stream *)(intptr_t)ptr);
    free((Stream *)(intptr_t)ptr);
}

JNIEXPORT void JNICALL Java_alravex_png_NativeZLib_clear(JNIEnv *env, jobject self, jlong ptr) {
    end((Stream *)(intptr_t)ptr);
}

JNIEXPORT jint JNICALL Java_alravex_png_NativeZLib_deflate(JNIEnv *env, jobject self, jlong ptr,
        jobject in, jobject out, jintArray pos, jboolean flush, jint level) {
    Stream *s = (Stream *)(intptr_t)ptr;
    int ret = start(s, DEFLATING, level);
    if (ret != Z_OK)
        return ret;
    return run(env, s, deflate, flush ? Z_SYNC_FLUSH : Z_NO_FLUSH, in, out, pos);
}

JNIEXPORT jint JNICALL Java_alravex_png_NativeZLib_flush(JNIEnv *env, jobject self, jlong ptr,
        jobject out, jintArray pos) {
    Stream *s = (Stream *)(intptr_t)ptr;
    int ret = start(s, DEFLATING, Z_DEFAULT_COMPRESSION);
    if (ret != Z_OK)
        return ret;
    return run(env, s, deflate, Z_FINISH, NULL, out, pos);
}

JNIEXPORT jint JNICALL Java_alravex_png_NativeZLib_inflate(JNIEnv *env, jobject self, jlong ptr,
        jobject in, jobject out, jintArray pos, jboolean flush) {
    Stream *s = (Stream *)(intptr_t)ptr;
    int ret = start(s, INFLATING, 0);
    if (ret != Z_OK)
        return ret;
    return run(env, s, inflate, flush ? Z_SYNC_FLUSH : Z_NO_FLUSH, in, out, pos);
}
