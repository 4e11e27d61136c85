/*
 * jpegd: decodes a JPEG file to RGB888 bytes (3*w*h, row-major) for jpegProcess.java,
 * through libjpeg. Returns null when the file can't be read or decoded.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <setjmp.h>
#include <jpeglib.h>

struct error_mgr {
    struct jpeg_error_mgr pub;
    jmp_buf jump;
};

static void on_error(j_common_ptr cinfo)
{
    longjmp(((struct error_mgr *)cinfo->err)->jump, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_calvilix_jpegProcess_jpegDecode(JNIEnv *env, jclass cls, jstring filename)
{
    struct jpeg_decompress_struct cinfo;
    struct error_mgr err;
    const char *path;
    FILE *fp;
    unsigned char *volatile rgb = NULL;
    jbyteArray out = NULL;
    size_t stride;

    if (filename == NULL)
        return NULL;
    path = (*env)->GetStringUTFChars(env, filename, NULL);
    fp = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (fp == NULL)
        return NULL;

    cinfo.err = jpeg_std_error(&err.pub);
    err.pub.error_exit = on_error;
    if (setjmp(err.jump)) {
        jpeg_destroy_decompress(&cinfo);
        fclose(fp);
        free(rgb);
        return NULL;
    }
    jpeg_create_decompress(&cinfo);
    jpeg_stdio_src(&cinfo, fp);
    jpeg_read_header(&cinfo, TRUE);
    cinfo.out_color_space = JCS_RGB;
    jpeg_start_decompress(&cinfo);

    stride = (size_t)cinfo.output_width * 3;
    rgb = malloc(stride * cinfo.output_height);
    while (cinfo.output_scanline < cinfo.output_height) {
        JSAMPROW row = rgb + stride * cinfo.output_scanline;
        jpeg_read_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_decompress(&cinfo);

    out = (*env)->NewByteArray(env, (jsize)(stride * cinfo.output_height));
    if (out != NULL)
        (*env)->SetByteArrayRegion(env, out, 0, (jsize)(stride * cinfo.output_height), (jbyte *)rgb);
    jpeg_destroy_decompress(&cinfo);
    fclose(fp);
    free(rgb);
    return out;
}
