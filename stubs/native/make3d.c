/*
 * STAND-IN for the maker's 3D-mesh library libmake3d, which can't be had.
 * scaledown averages div x div blocks of an RGB888 image; make turns the scaled image into a
 * height map (0..255 a point): the gray level through the caller's gamma, smoothed over a
 * (power/2) radius box, its contrast raised by ratio. Only the functions the Java code calls.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

JNIEXPORT void JNICALL Java_com_calvilix_data3d_scaledown(JNIEnv *env, jclass cls, jbyteArray in, jbyteArray out,
                                                          jint w, jint h, jint div)
{
    int ow, oh, x, y, i, j, c;
    unsigned char *src, *dst;

    if (in == NULL || out == NULL || div <= 0 || (*env)->GetArrayLength(env, in) < w * h * 3)
        return;
    ow = w / div;
    oh = h / div;
    if ((*env)->GetArrayLength(env, out) < ow * oh * 3)
        return;
    src = malloc((size_t)w * h * 3);
    dst = malloc((size_t)ow * oh * 3);
    (*env)->GetByteArrayRegion(env, in, 0, w * h * 3, (jbyte *)src);
    for (y = 0; y < oh; y++)
        for (x = 0; x < ow; x++)
            for (c = 0; c < 3; c++) {
                int sum = 0;
                for (i = 0; i < div; i++)
                    for (j = 0; j < div; j++)
                        sum += src[((y * div + i) * w + x * div + j) * 3 + c];
                dst[(y * ow + x) * 3 + c] = (unsigned char)(sum / (div * div));
            }
    (*env)->SetByteArrayRegion(env, out, 0, ow * oh * 3, (jbyte *)dst);
    free(src);
    free(dst);
}

JNIEXPORT jint JNICALL Java_com_calvilix_data3d_make(JNIEnv *env, jclass cls, jbyteArray in, jbyteArray out,
                                                     jint w, jint h, jint power, jint bgrSum,
                                                     jfloat gamma, jfloat ratio)
{
    int n = w * h, r = power / 2, x, y, i, j;
    unsigned char *rgb, *height;
    float *level;
    double mean = 0;

    if (in == NULL || out == NULL || n <= 0 || (*env)->GetArrayLength(env, in) < n * 3
        || (*env)->GetArrayLength(env, out) < n)
        return 0;
    rgb = malloc((size_t)n * 3);
    level = malloc(sizeof(float) * n);
    height = malloc((size_t)n);
    (*env)->GetByteArrayRegion(env, in, 0, n * 3, (jbyte *)rgb);
    for (i = 0; i < n; i++) {
        float g = (0.30f * rgb[i * 3] + 0.59f * rgb[i * 3 + 1] + 0.11f * rgb[i * 3 + 2]) / 255.0f;
        level[i] = 255.0f * powf(g, gamma);
        mean += level[i];
    }
    mean /= n;
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            float sum = 0;
            int cnt = 0;
            for (i = y - r; i <= y + r; i++)
                for (j = x - r; j <= x + r; j++)
                    if (i >= 0 && i < h && j >= 0 && j < w) {
                        sum += level[i * w + j];
                        cnt++;
                    }
            sum = (float)(mean + (sum / cnt - mean) * (1.0f + ratio * 100.0f));
            height[y * w + x] = (unsigned char)(sum < 0 ? 0 : sum > 255 ? 255 : sum);
        }
    (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *)height);
    free(rgb);
    free(level);
    free(height);
    return 1;
}
