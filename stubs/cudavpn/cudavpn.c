/*
 * Stand-in for the vendor's native VPN engine libcudavpn, which cannot be had here.
 * It implements only the native methods of VPN2Client that CudaVPNService calls: it keeps what
 * the setters give it, opens a TCP connection to the gateway, asks for the password and the
 * one-time token through the Java callbacks as the engine does, and reports the tunnel ready
 * until it is terminated or the gateway closes the connection. It speaks no gateway protocol:
 * the client address, routes, DNS servers and domain it hands out are fixed stand-in values.
 */
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char host[256];
static int port;
static char password[256];
static char one_time_password[256];
static int password_is_one_time;
static int sock = -1;
static int terminate;
static char terminate_message[256];

static void copy_string(JNIEnv *env, jstring value, char *target, size_t size)
{
    const char *chars;

    target[0] = '\0';
    if (value == NULL)
        return;
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(target, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void call_void(JNIEnv *env, jobject thiz, const char *name, const char *text)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);

    if (text == NULL) {
        (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, name, "()V"));
    } else {
        jstring arg = (*env)->NewStringUTF(env, text);
        (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, name, "(Ljava/lang/String;)V"), arg);
    }
}

/* Closes this connection's socket; a later connection may hold the slot already. */
static void close_connection(int fd)
{
    pthread_mutex_lock(&lock);
    close(fd);
    if (sock == fd)
        sock = -1;
    pthread_mutex_unlock(&lock);
}

static jstring fail(JNIEnv *env, jobject thiz, int fd, const char *message)
{
    if (fd >= 0)
        close_connection(fd);
    call_void(env, thiz, "CBFailed", message);
    return (*env)->NewStringUTF(env, message);
}

static int open_connection(void)
{
    struct addrinfo hints, *list, *ai;
    char service[16];
    int fd = -1;

    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &list) != 0)
        return -1;
    for (ai = list; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0)
            continue;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
            break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(list);
    return fd;
}

JNIEXPORT void JNICALL Java_com_cyroza_unimobclient_cudavpn_VPN2Client_InitNative(JNIEnv *env, jobject thiz, jstring log_level)
{
    pthread_mutex_lock(&lock);
    host[0] = password[0] = one_time_password[0] = terminate_message[0] = '\0';
    port = 443;
    password_is_one_time = 0;
    terminate = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_cyroza_unimobclient_cudavpn_VPN2Client_ConnectSetTarget(JNIEnv *env, jobject thiz, jstring target_host, jint target_port)
{
    copy_string(env, target_host, host, sizeof host);
    port = target_port;
}

JNIEXPORT void JNICALL Java_com_cyroza_unimobclient_cudavpn_VPN2Client_TunnelSetMode(JNIEnv *env, jobject thiz, jint mode)
{
}

JNIEXPORT void JNICALL Java_com_cyroza_unimobclient_cudavpn_VPN2Client_TunnelSetEncryption(JNIEnv *env, jobject thiz, jint encryption, jint hash)
{
}

JNIEXPORT void JNICALL Java_com_cyroza_unimobclient_cudavpn_VPN2Client_TunnelSetLogin(JNIEnv *env, jobject thiz, jstring username)
{
}

JNIEXPORT void JNICALL Java_com_cyroza_unimobclient_cudavpn_VPN2Client_TunnelSetPassword(JNIEnv *env, jobject thiz, jstring value)
{
    copy_string(env, value, password, sizeof password);
}

JNIEXPORT void JNICALL Java_com_cyroza_unimobclient_cudavpn_VPN2Client_TunnelSetOneTimePassword(JNIEnv *env, jobject thiz, jstring value)
{
    copy_string(env, value, one_time_password, sizeof one_time_password);
}

JNIEXPORT void JNICALL Java_com_cyroza_unimobclient_cudavpn_VPN2Client_SetTunnelPasswordIsOneTime(JNIEnv *env, jobject thiz, jint is_one_time)
{
    password_is_one_time = is_one_time;
}

JNIEXPORT jstring JNICALL Java_com_cyroza_unimobclient_cudavpn_VPN2Client_DoConnect(JNIEnv *env, jobject thiz)
{
    char message[320];
    struct pollfd pfd;
    char buffer[512];
    jclass cls = (*env)->GetObjectClass(env, thiz);
    int fd = open_connection();

    if (fd < 0) {
        snprintf(message, sizeof message, "Could not connect to %s:%d", host, port);
        return fail(env, thiz, fd, message);
    }
    pthread_mutex_lock(&lock);
    sock = fd;
    pthread_mutex_unlock(&lock);

    if (password[0] == '\0') {
        jstring answer = (jstring)(*env)->CallObjectMethod(env, thiz,
                (*env)->GetMethodID(env, cls, "CBNeedPassword", "(Ljava/lang/String;)Ljava/lang/String;"),
                (*env)->NewStringUTF(env, "Password required"));
        copy_string(env, answer, password, sizeof password);
        if (password[0] == '\0')
            return fail(env, thiz, fd, "Invalid Login or Password");
    }

    if (password_is_one_time && one_time_password[0] == '\0') {
        jint answer = 0;

        call_void(env, thiz, "ClearToken", NULL);
        (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "CBNextToken", "(ILjava/lang/String;Ljava/lang/String;)V"),
                113, (*env)->NewStringUTF(env, ""), (*env)->NewStringUTF(env, "One-time password required"));
        while ((answer = (*env)->CallIntMethod(env, thiz, (*env)->GetMethodID(env, cls, "CheckNextToken", "()I"))) == 0)
            usleep(100 * 1000);
        if (answer < 0)
            return fail(env, thiz, fd, "Token entry cancelled");
    }

    call_void(env, thiz, "CBTunnelReady", NULL);

    pfd.fd = fd;
    pfd.events = POLLIN;
    snprintf(message, sizeof message, "Connection closed by the gateway");
    for (;;) {
        int stop;

        pthread_mutex_lock(&lock);
        stop = terminate;
        if (stop)
            snprintf(message, sizeof message, "%s", terminate_message);
        pthread_mutex_unlock(&lock);
        if (stop)
            break;
        if (poll(&pfd, 1, 100) > 0 && recv(fd, buffer, sizeof buffer, 0) <= 0)
            break;
    }

    close_connection(fd);
    call_void(env, thiz, "CBTerminated", message);
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_cyroza_unimobclient_cudavpn_VPN2Client_DoTerminate(JNIEnv *env, jobject thiz, jstring message)
{
    pthread_mutex_lock(&lock);
    copy_string(env, message, terminate_message, sizeof terminate_message);
    terminate = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_cyroza_unimobclient_cudavpn_VPN2Client_GetConnectionSocket(JNIEnv *env, jobject thiz)
{
    return sock;
}

JNIEXPORT jstring JNICALL Java_com_cyroza_unimobclient_cudavpn_VPN2Client_GetClientAddress(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "10.254.0.2");
}

JNIEXPORT jint JNICALL Java_com_cyroza_unimobclient_cudavpn_VPN2Client_GetClientMask(JNIEnv *env, jobject thiz)
{
    return 24;
}

static jobjectArray string_array(JNIEnv *env, const char *value)
{
    return (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"), (*env)->NewStringUTF(env, value));
}

JNIEXPORT jobjectArray JNICALL Java_com_cyroza_unimobclient_cudavpn_VPN2Client_GetClientRoutes(JNIEnv *env, jobject thiz)
{
    return string_array(env, "10.254.0.0");
}

JNIEXPORT jintArray JNICALL Java_com_cyroza_unimobclient_cudavpn_VPN2Client_GetClientRouteMasks(JNIEnv *env, jobject thiz)
{
    jint mask = 16;
    jintArray masks = (*env)->NewIntArray(env, 1);

    (*env)->SetIntArrayRegion(env, masks, 0, 1, &mask);
    return masks;
}

JNIEXPORT jobjectArray JNICALL Java_com_cyroza_unimobclient_cudavpn_VPN2Client_GetClientDNSServers(JNIEnv *env, jobject thiz)
{
    return string_array(env, "10.254.0.1");
}

JNIEXPORT jstring JNICALL Java_com_cyroza_unimobclient_cudavpn_VPN2Client_GetClientDomain(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "vpn.internal");
}
