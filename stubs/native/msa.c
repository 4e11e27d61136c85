/*
 * STAND-IN for the maker's image-analysis library libmsa, which can't be had.
 * It is not the real analysis: each function computes a simple, honest measure from the pixels
 * it gets (RGB888 input, row-major), in the raw range that the Java callers normalise, and fills
 * the output buffer the caller passes with a gray image (0 or 255 marks, or edge strength).
 * Only the functions the Java code calls; arguments are read in the order the callers pass them.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static int yuv_table[256][3];

static unsigned char *gray_of(JNIEnv *env, jbyteArray in, int w, int h)
{
    unsigned char *rgb, *g;
    int i, n = w * h;

    if (in == NULL || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, in) < n * 3)
        return NULL;
    rgb = malloc((size_t)n * 3);
    g = malloc((size_t)n);
    (*env)->GetByteArrayRegion(env, in, 0, n * 3, (jbyte *)rgb);
    for (i = 0; i < n; i++)
        g[i] = (unsigned char)((77 * rgb[i * 3] + 150 * rgb[i * 3 + 1] + 29 * rgb[i * 3 + 2]) >> 8);
    free(rgb);
    return g;
}

static int mean_of(const unsigned char *g, int n)
{
    long sum = 0;
    int i;
    for (i = 0; i < n; i++)
        sum += g[i];
    return n > 0 ? (int)(sum / n) : 0;
}

static int gradient(const unsigned char *g, int w, int h, int x, int y)
{
    int dx = x + 1 < w ? abs(g[y * w + x + 1] - g[y * w + x]) : 0;
    int dy = y + 1 < h ? abs(g[(y + 1) * w + x] - g[y * w + x]) : 0;
    return dx + dy;
}

static void put_out(JNIEnv *env, jbyteArray out, const unsigned char *marks, int n)
{
    if (out != NULL && (*env)->GetArrayLength(env, out) >= n)
        (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)marks);
}

/* Pixels selected by a rule over the gray image: marks them in out and returns their count. */
enum rule { DARK_SPOT, BRIGHT_SPOT, EDGE };

static int count_marks(JNIEnv *env, jbyteArray in, jbyteArray out, int w, int h, enum rule r, int level)
{
    unsigned char *g = gray_of(env, in, w, h), *marks;
    int x, y, count = 0, mean;

    if (g == NULL)
        return 0;
    mean = mean_of(g, w * h);
    marks = calloc((size_t)w * h, 1);
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            int v = g[y * w + x], hit;
            if (r == DARK_SPOT)
                hit = v < mean - level;
            else if (r == BRIGHT_SPOT)
                hit = v > mean + level;
            else
                hit = gradient(g, w, h, x, y) >= level;
            if (hit) {
                marks[y * w + x] = 255;
                count++;
            }
        }
    put_out(env, out, marks, w * h);
    free(marks);
    free(g);
    return count;
}

JNIEXPORT void JNICALL Java_com_calvilix_imageProcess_initYUVTable(JNIEnv *env, jclass cls)
{
    int v;
    for (v = 0; v < 256; v++) {
        yuv_table[v][0] = 77 * v;
        yuv_table[v][1] = 150 * v;
        yuv_table[v][2] = 29 * v;
    }
}

/* Mean edge strength times ten: smooth skin gives tens, rough skin hundreds. */
JNIEXPORT jint JNICALL Java_com_calvilix_imageProcess_anayzeRoughness(JNIEnv *env, jclass cls, jbyteArray in,
                                                                      jbyteArray out, jint w, jint h)
{
    unsigned char *g = gray_of(env, in, w, h), *edges;
    long sum = 0;
    int x, y;

    if (g == NULL)
        return 0;
    edges = malloc((size_t)w * h);
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            int e = gradient(g, w, h, x, y);
            sum += e;
            edges[y * w + x] = (unsigned char)(e * 4 > 255 ? 255 : e * 4);
        }
    put_out(env, out, edges, w * h);
    free(edges);
    free(g);
    return (jint)(sum * 10 / ((long)w * h));
}

/* Number of edge pixels: creased skin has more of them. */
JNIEXPORT jint JNICALL Java_com_calvilix_imageProcess_anayzeWrinkle(JNIEnv *env, jclass cls, jbyteArray in,
                                                                    jbyteArray out, jint w, jint h, jint level,
                                                                    jint prev, jint w2, jint h2)
{
    return count_marks(env, in, out, w, h, EDGE, 6);
}

/* Number of pixels well below the mean gray level: the dark openings of pores. */
JNIEXPORT jint JNICALL Java_com_calvilix_imageProcess_anayzePores(JNIEnv *env, jclass cls, jbyteArray in,
                                                                  jbyteArray out, jint w, jint h, jint level,
                                                                  jint prev, jint cx, jint cy)
{
    return count_marks(env, in, out, w, h, DARK_SPOT, 30);
}

/* Number of shining pixels well above the mean gray level. */
JNIEXPORT jint JNICALL Java_com_calvilix_imageProcess_anayzeSebum(JNIEnv *env, jclass cls, jbyteArray in,
                                                                  jbyteArray out, jint w, jint h)
{
    return count_marks(env, in, out, w, h, BRIGHT_SPOT, 40);
}

/* Number of reddish pixels (red well above green). */
JNIEXPORT jint JNICALL Java_com_calvilix_imageProcess_anayzeSquama(JNIEnv *env, jclass cls, jbyteArray in,
                                                                   jbyteArray out, jint w, jint h)
{
    int i, n = w * h, count = 0;
    unsigned char *rgb, *marks;

    if (in == NULL || n <= 0 || (*env)->GetArrayLength(env, in) < n * 3)
        return 0;
    rgb = malloc((size_t)n * 3);
    marks = calloc((size_t)n, 1);
    (*env)->GetByteArrayRegion(env, in, 0, n * 3, (jbyte *)rgb);
    for (i = 0; i < n; i++)
        if (rgb[i * 3] > rgb[i * 3 + 1] + 30) {
            marks[i] = 255;
            count++;
        }
    put_out(env, out, marks, n);
    free(marks);
    free(rgb);
    return count;
}

/* Even tone: 100 less the percentage of spots darker than the mean by more than 20. */
JNIEXPORT jint JNICALL Java_com_calvilix_imageProcess_anayzePigmentation(JNIEnv *env, jclass cls, jbyteArray in,
                                                                         jbyteArray out, jint w, jint h)
{
    int spots = count_marks(env, in, out, w, h, DARK_SPOT, 20);
    if (w <= 0 || h <= 0)
        return 0;
    return 100 - (jint)((long)spots * 100 / ((long)w * h));
}

/* Lightness of the skin: the mean gray level on a 0..100 scale. */
JNIEXPORT jint JNICALL Java_com_calvilix_imageProcess_anayzeSkinColor(JNIEnv *env, jclass cls, jbyteArray in,
                                                                      jint w, jint h)
{
    unsigned char *g = gray_of(env, in, w, h);
    int mean;

    if (g == NULL)
        return 0;
    mean = mean_of(g, w * h);
    free(g);
    return mean * 100 / 255;
}

/* Hair pixels inside the mask: those darker than the mean of the masked area. */
JNIEXPORT jint JNICALL Java_com_calvilix_imageProcess_anayzeHairArea(JNIEnv *env, jclass cls, jbyteArray in,
                                                                     jbyteArray mask_array, jint w, jint h)
{
    unsigned char *g = gray_of(env, in, w, h), *mask;
    long sum = 0, inside = 0;
    int i, n = w * h, count = 0;

    if (g == NULL || mask_array == NULL || (*env)->GetArrayLength(env, mask_array) < n) {
        free(g);
        return 0;
    }
    mask = malloc((size_t)n);
    (*env)->GetByteArrayRegion(env, mask_array, 0, n, (jbyte *)mask);
    for (i = 0; i < n; i++)
        if (mask[i]) {
            sum += g[i];
            inside++;
        }
    for (i = 0; inside > 0 && i < n; i++)
        if (mask[i] && g[i] < sum / inside)
            count++;
    free(mask);
    free(g);
    return count;
}

/* The hair across the centre row: the dark run nearest the centre, as {x1, y, x2, y}. */
JNIEXPORT jintArray JNICALL Java_com_calvilix_imageProcess_anayzeHairThickness(JNIEnv *env, jclass cls, jbyteArray in,
                                                                               jint w, jint h)
{
    unsigned char *g = gray_of(env, in, w, h), *row;
    int cx = w / 2, cy = h / 2, d, x = -1, x1, x2, mean;
    jint pts[4];
    jintArray out;

    if (g == NULL)
        return NULL;
    mean = mean_of(g, w * h);
    row = g + cy * w;
    for (d = 0; d < w / 2 && x < 0; d++) {
        if (cx - d >= 0 && row[cx - d] < mean - 20)
            x = cx - d;
        else if (cx + d < w && row[cx + d] < mean - 20)
            x = cx + d;
    }
    if (x < 0) {
        free(g);
        return NULL;
    }
    for (x1 = x; x1 > 0 && row[x1 - 1] < mean - 20; x1--)
        ;
    for (x2 = x; x2 < w - 1 && row[x2 + 1] < mean - 20; x2++)
        ;
    free(g);
    pts[0] = x1;
    pts[1] = cy;
    pts[2] = x2;
    pts[3] = cy;
    out = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, out, 0, 4, pts);
    return out;
}
