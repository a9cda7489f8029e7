/*
 * Stand-in for the native FastConver engine library "yh_fastcover" (a licensed OFD conversion
 * engine, loaded by com.zenrovo.gentemplate.FastConver and called through FastConverJNI).
 * There is no licence key: initConverter always refuses the licence, as the real engine does
 * without a valid key, and every conversion call returns an error. The machine information calls
 * read this machine's real values (the machine code is what a licence would be issued for).
 * Test/dev use only. Built by build.sh.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <ctype.h>
#include <dirent.h>

#define OK 0
#define ERR_LICENCE_EMPTY (-101)
#define ERR_LICENCE_INVALID (-102)
#define ERR_NOT_INITIALISED (-201)

static char last_error[256] = "";

static const char *message(int code) {
    switch (code) {
    case OK: return "成功";
    case ERR_LICENCE_EMPTY: return "授权无效：未提供授权码";
    case ERR_LICENCE_INVALID: return "授权无效：授权码与本机机器码不符";
    case ERR_NOT_INITIALISED: return "转换器未初始化：授权未通过";
    default: return "未知错误";
    }
}

static int fail(int code) {
    snprintf(last_error, sizeof last_error, "%s (code %d)", message(code), code);
    return code;
}

/* first line of a file, trimmed; "" when unreadable */
static void read_line(const char *path, char *buf, size_t size) {
    FILE *f = fopen(path, "r");
    buf[0] = '\0';
    if (!f) return;
    if (fgets(buf, (int) size, f)) buf[strcspn(buf, "\r\n")] = '\0';
    fclose(f);
}

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

JNIEXPORT jint JNICALL Java_com_zenrovo_gentemplate_FastConverJNI_initConverter(JNIEnv *env, jobject self, jstring key, jstring config) {
    jsize len = key ? (*env)->GetStringLength(env, key) : 0;
    /* no key is valid on any machine: an empty key and any other key are both refused */
    return fail(len == 0 ? ERR_LICENCE_EMPTY : ERR_LICENCE_INVALID);
}

JNIEXPORT void JNICALL Java_com_zenrovo_gentemplate_FastConverJNI_finalizeConverter(JNIEnv *env, jobject self) {
}

JNIEXPORT jbyteArray JNICALL Java_com_zenrovo_gentemplate_FastConverJNI_convert(JNIEnv *env, jobject self, jstring taskId,
        jbyteArray tpl, jbyteArray data, jobject metas, jobject attachments, jlong sealId) {
    fail(ERR_NOT_INITIALISED);
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_zenrovo_gentemplate_FastConverJNI_convertWithClipFont(JNIEnv *env, jobject self, jstring taskId,
        jbyteArray tpl, jbyteArray data, jobject metas, jobject attachments, jlong sealId, jobject fonts, jboolean clip) {
    fail(ERR_NOT_INITIALISED);
    return NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_zenrovo_gentemplate_FastConverJNI_setAttachment(JNIEnv *env, jobject self, jstring taskId,
        jbyteArray tpl, jobject attachments) {
    fail(ERR_NOT_INITIALISED);
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_zenrovo_gentemplate_FastConverJNI_convertImageToTemplateOFD(JNIEnv *env, jobject self,
        jfloat width, jfloat height, jobject infos, jbyteArray formData) {
    fail(ERR_NOT_INITIALISED);
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_zenrovo_gentemplate_FastConverJNI_getErrMessage(JNIEnv *env, jobject self, jint code) {
    return str(env, message(code));
}

JNIEXPORT jstring JNICALL Java_com_zenrovo_gentemplate_FastConverJNI_getLastError(JNIEnv *env, jobject self) {
    return str(env, last_error);
}

JNIEXPORT jstring JNICALL Java_com_zenrovo_gentemplate_FastConverJNI_getVersion(JNIEnv *env, jobject self) {
    return str(env, "yh_fastcover stand-in 1.0");
}

JNIEXPORT jstring JNICALL Java_com_zenrovo_gentemplate_FastConverJNI_getMacAddr(JNIEnv *env, jobject self) {
    char path[300], mac[64] = "";
    DIR *dir = opendir("/sys/class/net");
    struct dirent *e;
    while (dir && (e = readdir(dir)) && mac[0] == '\0') {
        if (e->d_name[0] == '.' || strcmp(e->d_name, "lo") == 0) continue;
        snprintf(path, sizeof path, "/sys/class/net/%s/address", e->d_name);
        read_line(path, mac, sizeof mac);
    }
    if (dir) closedir(dir);
    return str(env, mac);
}

JNIEXPORT jstring JNICALL Java_com_zenrovo_gentemplate_FastConverJNI_getCpuSerial(JNIEnv *env, jobject self) {
    char line[256], serial[128] = "";
    FILE *f = fopen("/proc/cpuinfo", "r");
    while (f && fgets(line, sizeof line, f)) {
        if (strncmp(line, "Serial", 6) == 0 && strchr(line, ':')) {
            sscanf(strchr(line, ':') + 1, "%127s", serial);
            break;
        }
    }
    if (f) fclose(f);
    return str(env, serial);
}

JNIEXPORT jstring JNICALL Java_com_zenrovo_gentemplate_FastConverJNI_getHDID(JNIEnv *env, jobject self) {
    char id[256] = "";
    DIR *dir = opendir("/dev/disk/by-id");
    struct dirent *e;
    while (dir && (e = readdir(dir))) {
        if (e->d_name[0] != '.') { snprintf(id, sizeof id, "%s", e->d_name); break; }
    }
    if (dir) closedir(dir);
    return str(env, id);
}

JNIEXPORT jstring JNICALL Java_com_zenrovo_gentemplate_FastConverJNI_getMainBoardSerial(JNIEnv *env, jobject self) {
    char serial[128];
    read_line("/sys/class/dmi/id/board_serial", serial, sizeof serial);
    return str(env, serial);
}

/* machine code: this machine's id (/etc/machine-id), upper case, in groups of eight */
JNIEXPORT jstring JNICALL Java_com_zenrovo_gentemplate_FastConverJNI_getMachineCode(JNIEnv *env, jobject self) {
    char id[64], code[80] = "";
    size_t n = 0;
    read_line("/etc/machine-id", id, sizeof id);
    for (size_t i = 0; id[i] && n < sizeof code - 2; i++) {
        if (i > 0 && i % 8 == 0) code[n++] = '-';
        code[n++] = (char) toupper((unsigned char) id[i]);
    }
    code[n] = '\0';
    return str(env, code);
}
