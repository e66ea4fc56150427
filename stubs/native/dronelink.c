/*
 * Stand-in for the drone link library, which can't be had here. It gives the native methods of
 * network.Telemetry, rc.SendControlData and network.Elink a plain-text UDP link to the drone at
 * the system property drone.host (default 192.168.1.254), port 8800:
 *   phone -> drone  "HELLO" (asks for telemetry), "RC roll yaw thr pitch option speed flags turn
 *                   tol v1 v2 kill", "ELINK roll pitch thro yaw btn dpad op" (channels 0-4096)
 *   drone -> phone  "FLT cpu time phi theta psi", "NAV alt dist speed lon lat", "ERR status",
 *                   "STATUS flight battery batt_cap sensor gps hacc vacc", "CAPTURE taken total",
 *                   "UPDATE result"
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define DRONE_PORT 8800

static int telemetry_fd = -1;
static int rc_fd = -1;
static struct sockaddr_in drone;
static time_t last_hello;
static pthread_mutex_t rc_lock = PTHREAD_MUTEX_INITIALIZER;

/* Looks up drone.host through java.lang.System. */
static int resolve_drone(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "drone.host");
    jstring def = (*env)->NewStringUTF(env, "192.168.1.254");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, key, def);
    const char *host = (*env)->GetStringUTFChars(env, value, NULL);
    struct addrinfo hints, *found = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    int rc = getaddrinfo(host, NULL, &hints, &found);
    (*env)->ReleaseStringUTFChars(env, value, host);
    if (rc != 0) {
        return -1;
    }
    memcpy(&drone, found->ai_addr, sizeof drone);
    drone.sin_port = htons(DRONE_PORT);
    freeaddrinfo(found);
    return 0;
}

static int open_socket(JNIEnv *env, int timeout_ms) {
    if (resolve_drone(env) != 0) {
        return -1;
    }
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    struct timeval tv = {timeout_ms / 1000, (timeout_ms % 1000) * 1000};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    return fd;
}

static int send_text(int fd, const char *text) {
    return sendto(fd, text, strlen(text), 0, (struct sockaddr *) &drone, sizeof drone) < 0 ? -1 : 0;
}

static void set_int(JNIEnv *env, jobject obj, const char *name, int value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"), value);
}

static int hello(JNIEnv *env) {
    if (telemetry_fd < 0) {
        telemetry_fd = open_socket(env, 200);
        if (telemetry_fd < 0) {
            return -1;
        }
    }
    last_hello = time(NULL);
    return send_text(telemetry_fd, "HELLO");
}

JNIEXPORT jint JNICALL Java_com_dalrorio_network_Telemetry_udp_1probe_1cmd(JNIEnv *env, jobject self) {
    return hello(env);
}

/* One packet: attitude, position and error status go straight to the setters (-1), the others
 * fill their fields and give their event code; -1 also when nothing came. */
JNIEXPORT jint JNICALL Java_com_dalrorio_network_Telemetry_udp_1receive(JNIEnv *env, jobject self) {
    if (telemetry_fd < 0 || time(NULL) - last_hello >= 1) {
        if (hello(env) != 0) {
            usleep(200000);
            return -1;
        }
    }
    char buf[512];
    ssize_t n = recv(telemetry_fd, buf, sizeof buf - 1, 0);
    if (n <= 0) {
        return -1;
    }
    buf[n] = 0;
    jclass cls = (*env)->GetObjectClass(env, self);
    int i[7];
    float f[5];
    if (sscanf(buf, "FLT %d %d %f %f %f", &i[0], &i[1], &f[0], &f[1], &f[2]) == 5) {
        (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "setMsgFlt", "(IIFFF)V"),
                i[0], i[1], f[0], f[1], f[2]);
    } else if (sscanf(buf, "NAV %f %f %f %f %f", &f[0], &f[1], &f[2], &f[3], &f[4]) == 5) {
        (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "setMsgNav", "(FFFFF)V"),
                f[0], f[1], f[2], f[3], f[4]);
    } else if (sscanf(buf, "ERR %d", &i[0]) == 1) {
        (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "setMsgCheckError", "(I)V"), i[0]);
    } else if (sscanf(buf, "STATUS %d %d %d %d %d %d %d", &i[0], &i[1], &i[2], &i[3], &i[4], &i[5], &i[6]) == 7) {
        jobject status = (*env)->GetObjectField(env, self,
                (*env)->GetFieldID(env, cls, "mFlightStatus", "Lcom/dalrorio/network/FlightStatus;"));
        const char *names[] = {"flight", "battery", "batt_cap", "sensor", "gps", "hacc", "vacc"};
        for (int k = 0; k < 7; k++) {
            set_int(env, status, names[k], i[k]);
        }
        return 20;
    } else if (sscanf(buf, "CAPTURE %d %d", &i[0], &i[1]) == 2) {
        set_int(env, self, "mPicTaken", i[0]);
        set_int(env, self, "mPicTotal", i[1]);
        return 19;
    } else if (sscanf(buf, "UPDATE %d", &i[0]) == 1) {
        set_int(env, self, "mUpdateResult", i[0]);
        return 11;
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_dalrorio_network_Telemetry_udp_1deinit(JNIEnv *env, jobject self) {
    if (telemetry_fd >= 0) {
        close(telemetry_fd);
        telemetry_fd = -1;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dalrorio_rc_SendControlData_native_1init(JNIEnv *env, jobject self, jstring param) {
    pthread_mutex_lock(&rc_lock);
    if (rc_fd < 0) {
        rc_fd = open_socket(env, 0);
    }
    int ok = rc_fd >= 0 ? 0 : -1;
    pthread_mutex_unlock(&rc_lock);
    return ok;
}

static int send_rc(const char *text) {
    pthread_mutex_lock(&rc_lock);
    int ok = rc_fd >= 0 ? send_text(rc_fd, text) : -1;
    pthread_mutex_unlock(&rc_lock);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_dalrorio_rc_SendControlData_native_1fillControlData(JNIEnv *env, jobject self,
        jfloat roll, jfloat yaw, jfloat thr, jfloat pitch, jint option, jint speed, jint flags,
        jint turn, jboolean tol, jboolean carefree, jboolean follow_me, jboolean kill) {
    char text[256];
    snprintf(text, sizeof text, "RC %.3f %.3f %.3f %.3f %d %d %d %d %d %d %d %d",
            roll, yaw, thr, pitch, option, speed, flags, turn, tol, carefree, follow_me, kill);
    return send_rc(text);
}

JNIEXPORT jint JNICALL Java_com_dalrorio_rc_SendControlData_native_1deinit(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&rc_lock);
    if (rc_fd >= 0) {
        close(rc_fd);
        rc_fd = -1;
    }
    pthread_mutex_unlock(&rc_lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_dalrorio_network_Elink_sendRC(JNIEnv *env, jobject self, jshort roll,
        jshort pitch, jshort thro, jshort yaw, jbyte btn, jbyte d_pad, jshort op) {
    char text[128];
    snprintf(text, sizeof text, "ELINK %d %d %d %d %d %d %d", roll, pitch, thro, yaw, btn, d_pad, op);
    send_rc(text);
}
