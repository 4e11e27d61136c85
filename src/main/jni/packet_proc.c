/*
 * packet_proc: the app's command packets for the MSS device (packetProc.java).
 * Layout: [0]=START_CODE [1]=device id [2]=status [3]=category [4]=type [5]=body length n,
 * n body bytes, then the low byte of the sum of all bytes before it and its complement.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define START_CODE 100
#define DEVICE_THIS 5
#define STATUS_GET_REQ 1
#define STATUS_SET_REQ 2
#define HEADER_SIZE 6
#define TAIL_SIZE 2

static void put_tail(unsigned char *p, int body_end)
{
    unsigned int sum = 0;
    int i;
    for (i = 0; i < body_end; i++)
        sum += p[i];
    p[body_end] = (unsigned char)(sum & 0xff);
    p[body_end + 1] = (unsigned char)(~sum & 0xff);
}

static jbyteArray make_packet(JNIEnv *env, jbyte status, jbyte category, jbyte type,
                              jbyteArray val, int size)
{
    int len = HEADER_SIZE + size + TAIL_SIZE;
    unsigned char *p = calloc(len, 1);
    jbyteArray out;

    p[0] = START_CODE;
    p[1] = DEVICE_THIS;
    p[2] = (unsigned char)status;
    p[3] = (unsigned char)category;
    p[4] = (unsigned char)type;
    p[5] = (unsigned char)size;
    if (size > 0 && val != NULL)
        (*env)->GetByteArrayRegion(env, val, 0, size, (jbyte *)(p + HEADER_SIZE));
    put_tail(p, HEADER_SIZE + size);

    out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *)p);
    free(p);
    return out;
}

static jbyte field(JNIEnv *env, jbyteArray packet, int index)
{
    jbyte b = 0;
    if (packet != NULL && (*env)->GetArrayLength(env, packet) > index)
        (*env)->GetByteArrayRegion(env, packet, index, 1, &b);
    return b;
}

JNIEXPORT jbyteArray JNICALL Java_com_calvilix_packetProc_reqGetPacket(JNIEnv *env, jclass cls, jbyte category)
{
    return make_packet(env, STATUS_GET_REQ, category, 0, NULL, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_calvilix_packetProc_reqSetPacket(JNIEnv *env, jclass cls, jbyte category,
                                                                     jbyte type, jbyteArray val, jbyte size)
{
    int n = size < 0 ? 0 : size;
    if (val == NULL)
        n = 0;
    else if (n > (*env)->GetArrayLength(env, val))
        n = (*env)->GetArrayLength(env, val);
    return make_packet(env, STATUS_SET_REQ, category, type, val, n);
}

JNIEXPORT jbyteArray JNICALL Java_com_calvilix_packetProc_ackPacket(JNIEnv *env, jclass cls, jbyteArray packet, jint len)
{
    unsigned char *p;
    jbyteArray out;

    if (packet == NULL || len < HEADER_SIZE + TAIL_SIZE || len > (*env)->GetArrayLength(env, packet))
        return NULL;
    p = malloc(len);
    (*env)->GetByteArrayRegion(env, packet, 0, len, (jbyte *)p);
    p[2] = (unsigned char)(p[2] + 2);
    put_tail(p, len - TAIL_SIZE);
    out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *)p);
    free(p);
    return out;
}

JNIEXPORT jbyte JNICALL Java_com_calvilix_packetProc_integrityPacket(JNIEnv *env, jclass cls, jbyteArray packet, jint size)
{
    unsigned char *p;
    unsigned int sum = 0;
    int i, ok;

    if (packet == NULL || size < HEADER_SIZE + TAIL_SIZE || size > (*env)->GetArrayLength(env, packet))
        return 0;
    p = malloc(size);
    (*env)->GetByteArrayRegion(env, packet, 0, size, (jbyte *)p);
    for (i = 0; i < size - TAIL_SIZE; i++)
        sum += p[i];
    ok = p[0] == START_CODE && HEADER_SIZE + p[5] + TAIL_SIZE == size
         && p[size - 2] == (sum & 0xff) && p[size - 1] == (~sum & 0xff);
    free(p);
    return ok ? 1 : 0;
}

JNIEXPORT jbyte JNICALL Java_com_calvilix_packetProc_parsingStatus(JNIEnv *env, jclass cls, jbyteArray packet)
{
    return field(env, packet, 2);
}

JNIEXPORT jbyte JNICALL Java_com_calvilix_packetProc_parsingCategory(JNIEnv *env, jclass cls, jbyteArray packet)
{
    return field(env, packet, 3);
}

JNIEXPORT jbyte JNICALL Java_com_calvilix_packetProc_parsingDeviceID(JNIEnv *env, jclass cls, jbyteArray packet)
{
    return field(env, packet, 1);
}

JNIEXPORT jbyte JNICALL Java_com_calvilix_packetProc_parsingType(JNIEnv *env, jclass cls, jbyteArray packet)
{
    return field(env, packet, 4);
}

JNIEXPORT jbyte JNICALL Java_com_calvilix_packetProc_parsingResult_1value(JNIEnv *env, jclass cls, jbyteArray packet)
{
    return field(env, packet, HEADER_SIZE);
}

JNIEXPORT jbyte JNICALL Java_com_calvilix_packetProc_parsingResult_1grade(JNIEnv *env, jclass cls, jbyteArray packet)
{
    return field(env, packet, HEADER_SIZE + 1);
}
