/*
 * Stand-in for the native runtime CMJava, which can't be had here: it implements the native
 * methods of uk.dorratra.copyminder.CopyMinder so that the wrapper runs.
 * The distribution is a plain text file named by CM_DISTRIBUTION, one key=value a line, read on
 * each call; the Secure Data Area (SDA) is kept in the file named by CM_SDA.
 * Its protection check always refuses, and so the check never adds a network user.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>
#include "uk_dorratra_copyminder_CopyMinder.h"

#define CM_OK               0
#define CM_NO_DISTRIBUTION  1
#define CM_NO_KEY           2
#define CM_REFUSED          3
#define CM_SDA_RANGE        4
#define CM_SDA_FILE         5
#define CM_NO_NETWORK_USER  6

static const char *lastReason = "no failure";


/* Record the reason of a failing call and return its code. */
static int fail(int code, const char *reason)
{
    lastReason = reason;
    return code;
}


/* Copy the value of key in the distribution file into value. */
static int readKey(const char *key, char *value, size_t len)
{
    const char *path = getenv("CM_DISTRIBUTION");
    FILE *file = path ? fopen(path, "r") : NULL;
    size_t keyLen = strlen(key);
    char line[256];
    int found = 0;

    if (file == NULL)
        return fail(CM_NO_DISTRIBUTION, "distribution file not found");
    while (!found && fgets(line, sizeof line, file) != NULL)
        if (strncmp(line, key, keyLen) == 0 && line[keyLen] == '=')
        {
            line[strcspn(line, "\r\n")] = '\0';
            snprintf(value, len, "%s", line + keyLen + 1);
            found = 1;
        }
    fclose(file);
    return found ? CM_OK : fail(CM_NO_KEY, "key missing from distribution");
}


/* Set the wrapper's field tempInt. */
static void setTempInt(JNIEnv *env, jclass cls, jint value)
{
    (*env)->SetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, "tempInt", "I"), value);
}


/* Append text to a StringBuffer. */
static void append(JNIEnv *env, jobject buffer, const char *text)
{
    jclass bufferClass = (*env)->GetObjectClass(env, buffer);
    jmethodID appendId = (*env)->GetMethodID(env, bufferClass, "append",
                                             "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    (*env)->CallObjectMethod(env, buffer, appendId, (*env)->NewStringUTF(env, text));
}


/* Append the value of key to buffer. */
static int keyString(JNIEnv *env, const char *key, jobject buffer)
{
    char value[256];
    int code = readKey(key, value, sizeof value);
    if (code == CM_OK)
        append(env, buffer, value);
    return code;
}


/* Set tempInt to the integer value of key. */
static int keyInt(JNIEnv *env, jclass cls, const char *key)
{
    char value[256];
    int code = readKey(key, value, sizeof value);
    if (code == CM_OK)
        setTempInt(env, cls, (jint) strtol(value, NULL, 10));
    return code;
}


/* Refuse an SDA request outside the buffer or past the SDA's block size. */
static int sdaCheck(JNIEnv *env, jbyteArray buffer, jint ofs, jint size, jint sdaBlockSize)
{
    if (ofs < 0 || size < 0 || size > (*env)->GetArrayLength(env, buffer)
        || (long long) ofs + size > sdaBlockSize)
        return fail(CM_SDA_RANGE, "SDA request out of range");
    return CM_OK;
}


JNIEXPORT jint JNICALL Java_uk_dorratra_copyminder_CopyMinder_CMCheckProtection
    (JNIEnv *env, jclass cls, jint options)
{
    char value[256];
    if (readKey("did", value, sizeof value) == CM_NO_DISTRIBUTION)
        return CM_NO_DISTRIBUTION;
    return fail(CM_REFUSED, "protection check refused");
}

JNIEXPORT jint JNICALL Java_uk_dorratra_copyminder_CopyMinder_CMCheckProtectionAlg1
    (JNIEnv *env, jclass cls, jint options, jintArray information)
{
    return Java_uk_dorratra_copyminder_CopyMinder_CMCheckProtection(env, cls, options);
}

JNIEXPORT jint JNICALL Java_uk_dorratra_copyminder_CopyMinder_CMGetDid
    (JNIEnv *env, jclass cls, jobject did)
{
    return keyString(env, "did", did);
}

JNIEXPORT jint JNICALL Java_uk_dorratra_copyminder_CopyMinder_CMGetProductCode
    (JNIEnv *env, jclass cls, jobject productCode)
{
    return keyString(env, "productcode", productCode);
}

JNIEXPORT jint JNICALL Java_uk_dorratra_copyminder_CopyMinder_CMGetProductKey
    (JNIEnv *env, jclass cls, jobject productKey)
{
    return keyString(env, "productkey", productKey);
}

JNIEXPORT jint JNICALL Java_uk_dorratra_copyminder_CopyMinder_CMGetFeatures
    (JNIEnv *env, jclass cls)
{
    return keyInt(env, cls, "features");
}

JNIEXPORT jint JNICALL Java_uk_dorratra_copyminder_CopyMinder_CMGetLocalExecsLeft
    (JNIEnv *env, jclass cls)
{
    return keyInt(env, cls, "localexecs");
}

JNIEXPORT jint JNICALL Java_uk_dorratra_copyminder_CopyMinder_CMGetWebExecsLeft
    (JNIEnv *env, jclass cls)
{
    return keyInt(env, cls, "webexecs");
}

JNIEXPORT jint JNICALL Java_uk_dorratra_copyminder_CopyMinder_CMGetExpiryDate
    (JNIEnv *env, jclass cls)
{
    return keyInt(env, cls, "expiry");
}

JNIEXPORT jint JNICALL Java_uk_dorratra_copyminder_CopyMinder_CMGetLastSuccess
    (JNIEnv *env, jclass cls)
{
    return keyInt(env, cls, "lastsuccess");
}

JNIEXPORT jint JNICALL Java_uk_dorratra_copyminder_CopyMinder_CMGetNextWebAccess
    (JNIEnv *env, jclass cls)
{
    return keyInt(env, cls, "nextwebaccess");
}

JNIEXPORT jint JNICALL Java_uk_dorratra_copyminder_CopyMinder_CMSDARead
    (JNIEnv *env, jclass cls, jbyteArray buffer, jint ofs, jint size, jint sdaBlockSize)
{
    const char *path = getenv("CM_SDA");
    int code = sdaCheck(env, buffer, ofs, size, sdaBlockSize);
    jbyte *bytes;
    int fd;

    if (code != CM_OK)
        return code;
    bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    memset(bytes, 0, size);
    fd = path ? open(path, O_RDONLY) : -1;
    if (fd >= 0)
    {
        pread(fd, bytes, size, ofs);
        close(fd);
    }
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, 0);
    setTempInt(env, cls, size);
    return CM_OK;
}

JNIEXPORT jint JNICALL Java_uk_dorratra_copyminder_CopyMinder_CMSDAWrite
    (JNIEnv *env, jclass cls, jbyteArray buffer, jint ofs, jint size, jint sdaBlockSize)
{
    const char *path = getenv("CM_SDA");
    int code = sdaCheck(env, buffer, ofs, size, sdaBlockSize);
    jbyte *bytes;
    int fd;
    ssize_t written;

    if (code != CM_OK)
        return code;
    fd = path ? open(path, O_WRONLY | O_CREAT, 0644) : -1;
    if (fd < 0)
        return fail(CM_SDA_FILE, "SDA file not accessible");
    bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    written = pwrite(fd, bytes, size, ofs);
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
    if (close(fd) != 0 || written != size)
        return fail(CM_SDA_FILE, "SDA file not accessible");
    setTempInt(env, cls, size);
    return CM_OK;
}

JNIEXPORT jint JNICALL Java_uk_dorratra_copyminder_CopyMinder_CMIsItTrial
    (JNIEnv *env, jclass cls)
{
    return keyInt(env, cls, "trial");
}

JNIEXPORT jint JNICALL Java_uk_dorratra_copyminder_CopyMinder_CMEndNetworkUser
    (JNIEnv *env, jclass cls)
{
    return fail(CM_NO_NETWORK_USER, "no network user to end");
}

JNIEXPORT jint JNICALL Java_uk_dorratra_copyminder_CopyMinder_CMGetExtendedError
    (JNIEnv *env, jclass cls, jobject extendedError)
{
    append(env, extendedError, lastReason);
    return CM_OK;
}
