/*
 * Stand-in for the native library "vncserver" (the RFB/MirrorLink protocol engine of the phone
 * app's APK) behind the native methods of VncServerCore. The RFB work is handed on to
 * LibVNCServer: one rfbScreenInfo per handle, one viewer session at a time on a socketpair. The
 * Java pump feeds the viewer's bytes in with a(byte[],int,int) and takes LibVNCServer's bytes out
 * with b(byte[],int,int); a relay thread moves LibVNCServer's output into memory so that no
 * LibVNCServer write waits for the pump, and LibVNCServer's own client threads read the input.
 * The viewer's messages are also framed here as they pass; key, pointer, cut text, SetEncodings,
 * SetPixelFormat and SetDesktopSize are queued and handed up to Java on the pump thread by S().
 * ClientInit is held back and enableEventHandling is called up; ServerInit goes out once Java
 * answers with T().
 * The framebuffer is the descriptor setFrameBuffer passes, mapped and copied (converted to 32 bits
 * and rotated by the display mode) into LibVNCServer's buffer for every dirty rectangle.
 * Nothing that no served package does is put on the wire (MirrorLink and extension messages,
 * RA2 and user/password authentication); only values that Java reads back are kept (event
 * mapping, the server's MirrorLink version, extension ids). generateKey makes a real RSA key
 * with libgcrypt; the server signature is the keygrip (a hash of the public part). Licences and
 * licence feature keys are always refused.
 */
#include <jni.h>
#include <rfb/rfb.h>
#include <gcrypt.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/socket.h>
#include <unistd.h>

#define ERR_STATE 2
#define ERR_CONNECTION_CLOSED 43
#define ERR_INVALID_PARAMETER 60
#define ERR_KEY_GENERATION 63
#define ERR_RESET 67

enum { EV_KEY, EV_PTR, EV_CUT, EV_ENC, EV_PF, EV_SIZE };

typedef struct {
    int type, a, b, c, len;
    void *data;
} Event;

typedef struct {
    uint8_t *p;
    size_t len, cap;
} Buf;

typedef struct {
    rfbScreenInfoPtr screen;
    char *fb, *oldFb;          /* LibVNCServer's buffer; the previous one is freed one resize later */
    int fbW, fbH;               /* served frame size */
    uint8_t *map;               /* the device framebuffer */
    size_t mapSize;
    int srcW, srcH, bpp, format, row, rotation;
    int frozen;
    int ptW, ptH, ptOrientation;
    char *name, *oldName;

    /* session */
    int fd;                     /* the pump's end of the socketpair, -1 without a session */
    pthread_t relay;
    pthread_mutex_t mu;         /* out, eof, cl */
    Buf out;
    size_t outPos;
    int eof;
    rfbClientPtr cl;
    Buf in;                     /* viewer bytes not yet written to LibVNCServer */
    long held;                  /* index in in.p of the held ClientInit byte, -1 none */
    int initRequested, resetCode, rfbMajor;
    int phase;                  /* 0 version, 1 security type, 2 ClientInit, 3 messages, 4 unknown */
    Buf msg;
    Event *ev;
    int nev, evCap;
    int bells;
    Buf *cuts;
    int ncuts;

    /* values kept for Java */
    char extNames[64][64];
    int nExt, nFeatureChecks, nEncoders;
    int mlServer[3];            /* set flag, major, minor */
    int *mapping[5];
    int mappingLen[5];
    gcry_sexp_t key;
    jclass pixelFormatClass;
} Core;

static jfieldID handleField, fdField, rectLeft, rectTop, rectRight, rectBottom;
static jmethodID getDelegateObject, setDelegateArrayBytes, setDelegateIntArrayValues,
        setDelegatePixelFormat, setDelegateInts, enableEventHandling;
static jclass vncExceptionClass, licenseExceptionClass;

static Core *core(JNIEnv *env, jobject self) {
    return (Core *) (intptr_t) (*env)->GetLongField(env, self, handleField);
}

static void throwVnc(JNIEnv *env, int code) {
    jmethodID ctor = (*env)->GetMethodID(env, vncExceptionClass, "<init>", "(I)V");
    (*env)->Throw(env, (jthrowable) (*env)->NewObject(env, vncExceptionClass, ctor, code));
}

static void bufAdd(Buf *b, const void *p, size_t n) {
    if (b->len + n > b->cap) {
        b->cap = (b->len + n) * 2 + 256;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->len, p, n);
    b->len += n;
}

static void bufDrop(Buf *b, size_t n) {
    memmove(b->p, b->p + n, b->len - n);
    b->len -= n;
}

static void noLog(const char *format, ...) {
}

/* ---- framebuffer ---- */

static void readPixel(Core *c, const uint8_t *p, int *r, int *g, int *b) {
    int f = c->format;
    if (f != 1 && f != 2 && f != 3 && f != 4 && f != 5) {
        f = c->bpp == 2 ? 4 : c->bpp == 3 ? 3 : 1;
    }
    if (f == 4) {
        int v = p[0] | (p[1] << 8);
        *r = ((v >> 11) & 31) << 3;
        *g = ((v >> 5) & 63) << 2;
        *b = (v & 31) << 3;
    } else if (f == 5) {
        *r = p[2]; *g = p[1]; *b = p[0];
    } else {
        *r = p[0]; *g = p[1]; *b = p[2];
    }
}

/* Copies a rectangle given in device framebuffer coordinates into the served frame. */
static void copyRect(Core *c, int x, int y, int w, int h) {
    if (c->map == NULL || c->fbW == 0 || c->frozen) {
        return;
    }
    if ((size_t) (c->srcH - 1) * c->row + (size_t) c->srcW * c->bpp > c->mapSize) {
        return;
    }
    if (x < 0) { w += x; x = 0; }
    if (y < 0) { h += y; y = 0; }
    if (x + w > c->srcW) w = c->srcW - x;
    if (y + h > c->srcH) h = c->srcH - y;
    if (w <= 0 || h <= 0) {
        return;
    }
    rfbPixelFormat *pf = &c->screen->serverFormat;
    uint32_t *fb = (uint32_t *) c->fb;
    for (int sy = y; sy < y + h; sy++) {
        const uint8_t *p = c->map + (size_t) sy * c->row + (size_t) x * c->bpp;
        for (int sx = x; sx < x + w; sx++, p += c->bpp) {
            int r, g, b, dx, dy;
            readPixel(c, p, &r, &g, &b);
            switch (c->rotation & 3) {
                case 1: dx = c->srcH - 1 - sy; dy = sx; break;
                case 2: dx = c->srcW - 1 - sx; dy = c->srcH - 1 - sy; break;
                case 3: dx = sy; dy = c->srcW - 1 - sx; break;
                default: dx = sx; dy = sy;
            }
            fb[(size_t) dy * c->fbW + dx] = ((uint32_t) r << pf->redShift)
                    | ((uint32_t) g << pf->greenShift) | ((uint32_t) b << pf->blueShift);
        }
    }
    switch (c->rotation & 3) {
        case 1: rfbMarkRectAsModified(c->screen, c->srcH - y - h, x, c->srcH - y, x + w); break;
        case 2: rfbMarkRectAsModified(c->screen, c->srcW - x - w, c->srcH - y - h, c->srcW - x, c->srcH - y); break;
        case 3: rfbMarkRectAsModified(c->screen, y, c->srcW - x - w, y + h, c->srcW - x); break;
        default: rfbMarkRectAsModified(c->screen, x, y, x + w, y + h);
    }
}

/* Resizes the served frame to the source size turned by the rotation, then copies all of it. */
static void applyGeometry(Core *c) {
    int w = (c->rotation & 1) ? c->srcH : c->srcW;
    int h = (c->rotation & 1) ? c->srcW : c->srcH;
    if (w != c->fbW || h != c->fbH) {
        free(c->oldFb);
        c->oldFb = c->fb;
        c->fb = calloc((size_t) (w > 0 ? w : 1) * (h > 0 ? h : 1), 4);
        c->fbW = w;
        c->fbH = h;
        rfbNewFramebuffer(c->screen, c->fb, w, h, 8, 3, 4);
    }
    copyRect(c, 0, 0, c->srcW, c->srcH);
}

/* ---- session: socketpair, relay thread, LibVNCServer client ---- */

static void *relayRun(void *arg) {
    Core *c = arg;
    uint8_t buf[65536];
    for (;;) {
        ssize_t n = recv(c->fd, buf, sizeof buf, 0);
        if (n < 0 && errno == EINTR) {
            continue;
        }
        pthread_mutex_lock(&c->mu);
        if (n <= 0) {
            c->eof = 1;
            pthread_mutex_unlock(&c->mu);
            return NULL;
        }
        if (c->outPos == c->out.len) {
            c->out.len = c->outPos = 0;
        }
        bufAdd(&c->out, buf, n);
        pthread_mutex_unlock(&c->mu);
    }
}

static void clientGone(rfbClientPtr cl) {
    Core *c = cl->clientData;
    pthread_mutex_lock(&c->mu);
    c->cl = NULL;
    pthread_mutex_unlock(&c->mu);
}

static void startSession(Core *c) {
    int sv[2];
    if (c->fd >= 0 || socketpair(AF_UNIX, SOCK_STREAM, 0, sv) != 0) {
        return;
    }
    c->fd = sv[0];
    c->eof = 0;
    c->held = -1;
    c->phase = 0;
    c->resetCode = 0;
    pthread_create(&c->relay, NULL, relayRun, c);
    rfbClientPtr cl = rfbNewClient(c->screen, sv[1]);
    if (cl == NULL) {
        shutdown(c->fd, SHUT_RDWR);
        return;
    }
    cl->clientData = c;
    cl->clientGoneHook = clientGone;
    pthread_mutex_lock(&c->mu);
    c->cl = cl;
    pthread_mutex_unlock(&c->mu);
    if (!cl->onHold) {
        rfbStartOnHoldClient(cl);
    }
}

static void clearEvents(Core *c) {
    for (int i = 0; i < c->nev; i++) {
        free(c->ev[i].data);
    }
    c->nev = 0;
}

static void endSession(Core *c) {
    if (c->fd < 0) {
        return;
    }
    shutdown(c->fd, SHUT_RDWR);
    pthread_join(c->relay, NULL);
    for (int i = 0; i < 300; i++) {
        pthread_mutex_lock(&c->mu);
        int gone = c->cl == NULL;
        pthread_mutex_unlock(&c->mu);
        if (gone) {
            break;
        }
        usleep(10000);
    }
    close(c->fd);
    c->fd = -1;
    c->out.len = c->outPos = 0;
    c->in.len = 0;
    c->msg.len = 0;
    c->held = -1;
    c->initRequested = 0;
    clearEvents(c);
    c->bells = 0;
    for (int i = 0; i < c->ncuts; i++) {
        free(c->cuts[i].p);
    }
    c->ncuts = 0;
    c->nExt = 0;
}

/* Writes the viewer's bytes on to LibVNCServer without blocking, up to the held ClientInit. */
static void flushIn(Core *c) {
    while (c->fd >= 0) {
        size_t limit = c->held >= 0 ? (size_t) c->held : c->in.len;
        if (limit == 0) {
            return;
        }
        ssize_t n = send(c->fd, c->in.p, limit, MSG_DONTWAIT | MSG_NOSIGNAL);
        if (n > 0) {
            bufDrop(&c->in, n);
            if (c->held >= 0) {
                c->held -= n;
            }
        } else if (n < 0 && errno == EINTR) {
            continue;
        } else {
            if (n < 0 && errno != EAGAIN && errno != EWOULDBLOCK) {
                c->in.len = 0;
                c->held = -1;
            }
            return;
        }
    }
}

static void queueEvent(Core *c, int type, int a, int b, int cc, const void *data, int len) {
    if (c->nev == c->evCap) {
        c->evCap = c->evCap * 2 + 16;
        c->ev = realloc(c->ev, c->evCap * sizeof(Event));
    }
    Event *e = &c->ev[c->nev++];
    e->type = type;
    e->a = a;
    e->b = b;
    e->c = cc;
    e->len = len;
    e->data = NULL;
    if (len > 0) {
        e->data = malloc(len);
        memcpy(e->data, data, len);
    }
}

static uint32_t u32(const uint8_t *p) {
    return ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3];
}

/* Length of the client message in c->msg once its header is in, -1 for an unknown type. */
static long messageLength(Core *c) {
    const uint8_t *m = c->msg.p;
    size_t n = c->msg.len;
    switch (m[0]) {
        case rfbSetPixelFormat: return sz_rfbSetPixelFormatMsg;
        case rfbSetEncodings: return n < 4 ? 4 : 4 + 4L * ((m[2] << 8) | m[3]);
        case rfbFramebufferUpdateRequest: return sz_rfbFramebufferUpdateRequestMsg;
        case rfbKeyEvent: return sz_rfbKeyEventMsg;
        case rfbPointerEvent: return sz_rfbPointerEventMsg;
        case rfbClientCutText: {
            if (n < 8) return 8;
            int32_t len = (int32_t) u32(m + 4);
            return 8L + (len < 0 ? -(long) len : len);
        }
        case 150: return 10;                            /* EnableContinuousUpdates */
        case 248: return n < 9 ? 9 : 9 + m[8];          /* Fence */
        case 250: return 4;                             /* xvp */
        case 251: return n < 8 ? 8 : 8 + 16L * m[6];    /* SetDesktopSize */
        default: return -1;
    }
}

static void messageDone(Core *c) {
    const uint8_t *m = c->msg.p;
    switch (m[0]) {
        case rfbSetPixelFormat:
            queueEvent(c, EV_PF, 0, 0, 0, m + 4, 16);
            break;
        case rfbSetEncodings: {
            int n = (m[2] << 8) | m[3];
            int *encs = malloc(sizeof(int) * (n > 0 ? n : 1));
            for (int i = 0; i < n; i++) {
                encs[i] = (int32_t) u32(m + 4 + 4 * i);
            }
            queueEvent(c, EV_ENC, 0, 0, 0, encs, n * (int) sizeof(int));
            free(encs);
            break;
        }
        case rfbKeyEvent:
            queueEvent(c, EV_KEY, (int) u32(m + 4), m[1] != 0, 0, NULL, 0);
            break;
        case rfbPointerEvent:
            queueEvent(c, EV_PTR, (m[2] << 8) | m[3], (m[4] << 8) | m[5], m[1], NULL, 0);
            break;
        case rfbClientCutText:
            if ((int32_t) u32(m + 4) >= 0) {
                queueEvent(c, EV_CUT, 0, 0, 0, m + 8, (int) (c->msg.len - 8));
            }
            break;
        case 251:
            queueEvent(c, EV_SIZE, (m[2] << 8) | m[3], (m[4] << 8) | m[5], 0, NULL, 0);
            break;
    }
}

/* Follows the viewer's side of the protocol byte by byte as it is accepted. */
static void parse(Core *c, const uint8_t *p, size_t n, size_t base) {
    for (size_t i = 0; i < n; i++) {
        switch (c->phase) {
            case 0:
                bufAdd(&c->msg, p + i, 1);
                if (c->msg.len == 12) {
                    int major = 0, minor = 0;
                    char v[13];
                    memcpy(v, c->msg.p, 12);
                    v[12] = 0;
                    sscanf(v, "RFB %d.%d", &major, &minor);
                    c->rfbMajor = major;
                    c->phase = (major == 3 && minor >= 7) ? 1 : 2;
                    c->msg.len = 0;
                }
                break;
            case 1:
                c->phase = 2;
                break;
            case 2:
                c->held = (long) (base + i);
                c->initRequested = 1;
                c->phase = 3;
                break;
            case 3: {
                bufAdd(&c->msg, p + i, 1);
                long len = messageLength(c);
                if (len < 0) {
                    c->phase = 4;
                } else if ((long) c->msg.len == len) {
                    messageDone(c);
                    c->msg.len = 0;
                }
                break;
            }
        }
    }
}

/* ---- natives: lifecycle and pump ---- */

static jlong nCreate(JNIEnv *env, jobject self, jstring osDescription, jstring manufacturer, jstring model,
                     jstring nativeLibraryDir, jclass sdc, jclass cdc, jclass sec, jclass cec, jclass abn,
                     jclass fbn, jclass ds, jclass pixelFormatClass) {
    Core *c = calloc(1, sizeof(Core));
    int argc = 0;
    c->screen = rfbGetScreen(&argc, NULL, 0, 0, 8, 3, 4);
    if (c->screen == NULL) {
        free(c);
        return 0;
    }
    c->screen->port = 0;
    c->screen->ipv6port = 0;
    c->screen->autoPort = FALSE;
    c->screen->ignoreSIGPIPE = FALSE;
    c->screen->backgroundLoop = TRUE;
    c->screen->alwaysShared = TRUE;
    c->screen->cursor = NULL;  /* the served frame is the device's: no cursor drawn into it */
    c->screen->frameBuffer = c->fb = calloc(1, 4);
    rfbInitServer(c->screen);
    pthread_mutex_init(&c->mu, NULL);
    c->fd = -1;
    c->held = -1;
    c->pixelFormatClass = (*env)->NewGlobalRef(env, pixelFormatClass);
    return (jlong) (intptr_t) c;
}

static void nDestroy(JNIEnv *env, jobject self) {
    Core *c = core(env, self);
    if (c == NULL) {
        return;
    }
    endSession(c);
    c->screen->desktopName = "LibVNCServer";
    rfbShutdownServer(c->screen, TRUE);
    rfbScreenCleanup(c->screen);
    if (c->map != NULL) {
        munmap(c->map, c->mapSize);
    }
    free(c->fb);
    free(c->oldFb);
    free(c->name);
    free(c->oldName);
    free(c->in.p);
    free(c->out.p);
    free(c->msg.p);
    free(c->ev);
    free(c->cuts);
    for (int i = 0; i < 5; i++) {
        free(c->mapping[i]);
    }
    if (c->key != NULL) {
        gcry_sexp_release(c->key);
    }
    (*env)->DeleteGlobalRef(env, c->pixelFormatClass);
    pthread_mutex_destroy(&c->mu);
    free(c);
}

/* a(byte[],int,int): takes all the viewer's bytes; returns how many were taken. */
static jint nIn(JNIEnv *env, jobject self, jbyteArray buffer, jint offset, jint length) {
    Core *c = core(env, self);
    if (c == NULL || length <= 0) {
        return 0;
    }
    startSession(c);
    size_t base = c->in.len;
    jbyte *p = (*env)->GetByteArrayElements(env, buffer, NULL);
    bufAdd(&c->in, p + offset, length);
    (*env)->ReleaseByteArrayElements(env, buffer, p, JNI_ABORT);
    parse(c, c->in.p + base, length, base);
    flushIn(c);
    return length;
}

/* b(byte[],int,int): what LibVNCServer wrote for the viewer, without waiting; 0 when none. */
static jint nOut(JNIEnv *env, jobject self, jbyteArray buffer, jint offset, jint length) {
    Core *c = core(env, self);
    if (c == NULL || length <= 0) {
        return 0;
    }
    startSession(c);
    pthread_mutex_lock(&c->mu);
    size_t n = c->out.len - c->outPos;
    if (n > (size_t) length) {
        n = length;
    }
    (*env)->SetByteArrayRegion(env, buffer, offset, n, (jbyte *) c->out.p + c->outPos);
    c->outPos += n;
    pthread_mutex_unlock(&c->mu);
    return (jint) n;
}

static int deliver(JNIEnv *env, jobject self, Core *c, Event *e) {
    switch (e->type) {
        case EV_KEY:
        case EV_PTR: {
            jobject target = (*env)->CallObjectMethod(env, self, getDelegateObject);
            if (target == NULL || (*env)->ExceptionCheck(env)) {
                break;
            }
            jclass cls = (*env)->GetObjectClass(env, target);
            if (e->type == EV_KEY) {
                jmethodID m = (*env)->GetMethodID(env, cls, "keyEvent", "(IZ)V");
                if (m != NULL) {
                    (*env)->CallVoidMethod(env, target, m, e->a, (jboolean) e->b);
                }
            } else {
                int x = e->a, y = e->b;
                if (c->ptW > 0 && c->ptH > 0 && c->fbW > 0 && c->fbH > 0) {
                    int dw = (c->ptOrientation & 1) ? c->ptH : c->ptW;
                    int dh = (c->ptOrientation & 1) ? c->ptW : c->ptH;
                    x = (int) ((long) x * dw / c->fbW);
                    y = (int) ((long) y * dh / c->fbH);
                }
                jmethodID m = (*env)->GetMethodID(env, cls, "pointerEvent", "(III)V");
                if (m != NULL) {
                    (*env)->CallVoidMethod(env, target, m, x, y, e->c);
                }
            }
            (*env)->DeleteLocalRef(env, cls);
            (*env)->DeleteLocalRef(env, target);
            break;
        }
        case EV_CUT: {
            jbyteArray a = (*env)->NewByteArray(env, e->len);
            (*env)->SetByteArrayRegion(env, a, 0, e->len, e->data);
            (*env)->CallVoidMethod(env, self, setDelegateArrayBytes, a);
            (*env)->DeleteLocalRef(env, a);
            break;
        }
        case EV_SIZE:
            (*env)->CallVoidMethod(env, self, setDelegateInts, e->a, e->b);
            break;
        case EV_ENC: {
            int n = e->len / (int) sizeof(int);
            jintArray a = (*env)->NewIntArray(env, n);
            (*env)->SetIntArrayRegion(env, a, 0, n, e->data);
            (*env)->CallVoidMethod(env, self, setDelegateIntArrayValues, a);
            (*env)->DeleteLocalRef(env, a);
            break;
        }
        case EV_PF: {
            const uint8_t *p = e->data;  /* rfbPixelFormat as on the wire */
            jmethodID ctor = (*env)->GetMethodID(env, c->pixelFormatClass, "<init>", "(IIZZIIIIII)V");
            jobject pf = (*env)->NewObject(env, c->pixelFormatClass, ctor, p[1], p[0], p[2] != 0, p[3] != 0,
                                           p[10], p[11], p[12], (p[4] << 8) | p[5], (p[6] << 8) | p[7],
                                           (p[8] << 8) | p[9]);
            if (pf != NULL) {
                (*env)->CallVoidMethod(env, self, setDelegatePixelFormat, pf);
                (*env)->DeleteLocalRef(env, pf);
            }
            break;
        }
    }
    return (*env)->ExceptionCheck(env);
}

/* S(): the core's work on the pump thread. Nonzero ends the connection with that code. */
static jint nProcess(JNIEnv *env, jobject self) {
    Core *c = core(env, self);
    if (c == NULL || c->fd < 0) {
        return 0;
    }
    flushIn(c);
    if (c->initRequested) {
        c->initRequested = 0;
        (*env)->CallVoidMethod(env, self, enableEventHandling);
        if ((*env)->ExceptionCheck(env)) {
            return 0;
        }
    }
    int i = 0;
    while (i < c->nev) {
        int failed = deliver(env, self, c, &c->ev[i]);
        free(c->ev[i].data);
        i++;
        if (failed) {
            break;
        }
    }
    memmove(c->ev, c->ev + i, (c->nev - i) * sizeof(Event));
    c->nev -= i;
    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    pthread_mutex_lock(&c->mu);
    int normal = c->cl != NULL && c->cl->state == RFB_NORMAL;
    int status = c->eof && c->outPos == c->out.len ? (c->resetCode ? c->resetCode : ERR_CONNECTION_CLOSED) : 0;
    pthread_mutex_unlock(&c->mu);
    if (normal) {
        for (; c->bells > 0; c->bells--) {
            rfbSendBell(c->screen);
        }
        for (int k = 0; k < c->ncuts; k++) {
            rfbSendServerCutText(c->screen, (char *) c->cuts[k].p, (int) c->cuts[k].len);
            free(c->cuts[k].p);
        }
        c->ncuts = 0;
    }
    return status;
}

static jint nDelay(JNIEnv *env, jobject self) {
    Core *c = core(env, self);
    return c != NULL && c->fd >= 0 ? 10 : 50;
}

static jint nPendingEvents(JNIEnv *env, jobject self) {
    Core *c = core(env, self);
    return c == NULL ? 0 : c->nev;
}

static jint nZero(JNIEnv *env, jobject self) {
    return 0;
}

static void nEndSession(JNIEnv *env, jobject self) {
    Core *c = core(env, self);
    if (c != NULL) {
        endSession(c);
    }
}

static void nSetupEventHandling(JNIEnv *env, jobject self) {
    Core *c = core(env, self);
    if (c != NULL) {
        startSession(c);
    }
}

/* T(): lets the held ClientInit through, so LibVNCServer sends ServerInit. */
static void nServerInit(JNIEnv *env, jobject self) {
    Core *c = core(env, self);
    if (c == NULL || c->held < 0) {
        return;
    }
    c->held = -1;
    flushIn(c);
    rfbPixelFormat *f = &c->screen->serverFormat;
    uint8_t p[16] = {f->bitsPerPixel, f->depth, f->bigEndian, f->trueColour,
                     f->redMax >> 8, f->redMax & 255, f->greenMax >> 8, f->greenMax & 255,
                     f->blueMax >> 8, f->blueMax & 255, f->redShift, f->greenShift, f->blueShift};
    queueEvent(c, EV_PF, 0, 0, 0, p, 16);
}

static void nReset(JNIEnv *env, jobject self, jboolean hard) {
    Core *c = core(env, self);
    if (c == NULL || c->fd < 0) {
        return;
    }
    c->resetCode = ERR_RESET;
    shutdown(c->fd, SHUT_RDWR);
    if (hard) {
        pthread_mutex_lock(&c->mu);
        c->outPos = c->out.len;
        pthread_mutex_unlock(&c->mu);
    }
}

/* J(): busy while more than 1 MiB of output waits for the pump. */
static jboolean nBacklogged(JNIEnv *env, jobject self) {
    Core *c = core(env, self);
    if (c == NULL) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&c->mu);
    int r = c->out.len - c->outPos > (1 << 20);
    pthread_mutex_unlock(&c->mu);
    return r;
}

/* K(): an update is still on its way out. */
static jboolean nOutputPending(JNIEnv *env, jobject self) {
    Core *c = core(env, self);
    if (c == NULL) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&c->mu);
    int r = c->out.len != c->outPos;
    pthread_mutex_unlock(&c->mu);
    return r;
}

/* L(): no viewer past ServerInit, so there is nothing to send to. */
static jboolean nNoViewer(JNIEnv *env, jobject self) {
    Core *c = core(env, self);
    if (c == NULL) {
        return JNI_TRUE;
    }
    pthread_mutex_lock(&c->mu);
    int r = c->cl == NULL || c->cl->state != RFB_NORMAL;
    pthread_mutex_unlock(&c->mu);
    return r;
}

/* M(): no bell or cut text is waiting to be sent. */
static jboolean nNotificationsClear(JNIEnv *env, jobject self) {
    Core *c = core(env, self);
    return c == NULL || (c->bells == 0 && c->ncuts == 0);
}

/* N(): the server is frozen. */
static jboolean nFrozen(JNIEnv *env, jobject self) {
    Core *c = core(env, self);
    return c != NULL && c->frozen;
}

/* ---- natives: framebuffer ---- */

static void nFrameFormat(JNIEnv *env, jobject self, jint width, jint height, jint bpp, jint format, jint row) {
    Core *c = core(env, self);
    if (c == NULL) {
        return;
    }
    if (width <= 0 || height <= 0 || bpp < 2 || bpp > 4 || row < width * bpp) {
        throwVnc(env, ERR_INVALID_PARAMETER);
        return;
    }
    c->srcW = width;
    c->srcH = height;
    c->bpp = bpp;
    c->format = format;
    c->row = row;
}

static void nFrameFd(JNIEnv *env, jobject self, jobject fdObject, jint size) {
    Core *c = core(env, self);
    if (c == NULL) {
        return;
    }
    int fd = fdObject == NULL ? -1 : (*env)->GetIntField(env, fdObject, fdField);
    void *m = fd < 0 || size <= 0 ? MAP_FAILED : mmap(NULL, size, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
    if (m == MAP_FAILED && fd >= 0 && size > 0) {
        m = mmap(NULL, size, PROT_READ, MAP_SHARED, fd, 0);
    }
    if (m == MAP_FAILED) {
        throwVnc(env, ERR_INVALID_PARAMETER);
        return;
    }
    if (c->map != NULL) {
        munmap(c->map, c->mapSize);
    }
    c->map = m;
    c->mapSize = size;
    applyGeometry(c);
}

/* e(rotation, width, height, rowLength): the display mode. */
static void nDisplayMode(JNIEnv *env, jobject self, jint rotation, jint width, jint height, jint row) {
    Core *c = core(env, self);
    if (c == NULL) {
        return;
    }
    c->rotation = rotation & 3;
    if (width > 0 && height > 0 && row >= width * c->bpp) {
        c->srcW = width;
        c->srcH = height;
        c->row = row;
    }
    applyGeometry(c);
}

static void nDirty(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h) {
    Core *c = core(env, self);
    if (c != NULL) {
        copyRect(c, x, y, w, h);
    }
}

static void nFreeze(JNIEnv *env, jobject self, jboolean freeze) {
    Core *c = core(env, self);
    if (c == NULL) {
        return;
    }
    int was = c->frozen;
    c->frozen = freeze;
    if (was && !freeze) {
        copyRect(c, 0, 0, c->srcW, c->srcH);
    }
}

static jobject nFrameBuffer(JNIEnv *env, jobject self) {
    Core *c = core(env, self);
    if (c == NULL || c->map == NULL) {
        return NULL;
    }
    return (*env)->NewDirectByteBuffer(env, c->map, c->mapSize);
}

static void nFrameRect(JNIEnv *env, jobject self, jobject rect) {
    Core *c = core(env, self);
    if (c == NULL) {
        return;
    }
    (*env)->SetIntField(env, rect, rectLeft, 0);
    (*env)->SetIntField(env, rect, rectTop, 0);
    (*env)->SetIntField(env, rect, rectRight, c->fbW);
    (*env)->SetIntField(env, rect, rectBottom, c->fbH);
}

static void nPointerTransform(JNIEnv *env, jobject self, jint width, jint height, jint orientation) {
    Core *c = core(env, self);
    if (c != NULL) {
        c->ptW = width;
        c->ptH = height;
        c->ptOrientation = orientation;
    }
}

/* ---- natives: to the viewer ---- */

static void nBell(JNIEnv *env, jobject self) {
    Core *c = core(env, self);
    if (c != NULL && c->fd >= 0) {
        c->bells++;
    }
}

static void nCutText(JNIEnv *env, jobject self, jbyteArray contents) {
    Core *c = core(env, self);
    if (c == NULL || c->fd < 0 || contents == NULL) {
        return;
    }
    c->cuts = realloc(c->cuts, (c->ncuts + 1) * sizeof(Buf));
    Buf *b = &c->cuts[c->ncuts++];
    memset(b, 0, sizeof *b);
    jsize n = (*env)->GetArrayLength(env, contents);
    b->p = malloc(n > 0 ? n : 1);
    b->len = n;
    (*env)->GetByteArrayRegion(env, contents, 0, n, (jbyte *) b->p);
}

static void nDesktopName(JNIEnv *env, jobject self, jstring name) {
    Core *c = core(env, self);
    if (c == NULL || name == NULL) {
        return;
    }
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    free(c->oldName);
    c->oldName = c->name;
    c->name = strdup(s);
    (*env)->ReleaseStringUTFChars(env, name, s);
    c->screen->desktopName = c->name;
}

static jint nRfbMajor(JNIEnv *env, jobject self) {
    Core *c = core(env, self);
    return c != NULL && c->rfbMajor > 0 ? c->rfbMajor : rfbProtocolMajorVersion;
}

/* X(): the cut-text encoding of the session: 1, ISO 8859-1, as plain RFB has it (3 is UTF-8). */
static jint nCutTextEncoding(JNIEnv *env, jobject self) {
    return 1;
}

/* ---- natives: keys and licences ---- */

static void initGcrypt(void) {
    if (!gcry_control(GCRYCTL_INITIALIZATION_FINISHED_P)) {
        gcry_check_version(NULL);
        gcry_control(GCRYCTL_DISABLE_SECMEM, 0);
        gcry_control(GCRYCTL_INITIALIZATION_FINISHED, 0);
    }
}

static jbyteArray sexpBytes(JNIEnv *env, gcry_sexp_t s) {
    size_t n = gcry_sexp_sprint(s, GCRYSEXP_FMT_CANON, NULL, 0);
    char *p = malloc(n);
    gcry_sexp_sprint(s, GCRYSEXP_FMT_CANON, p, n);
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *) p);
    free(p);
    return a;
}

/*
 * k(bits): a new RSA key pair, as libgcrypt's canonical private-key S-expression. libgcrypt makes
 * none below 65 bits (it fails, or aborts the process), so those sizes give null at once.
 */
static jbyteArray nGenerateKey(JNIEnv *env, jobject self, jint bits) {
    gcry_sexp_t params, key;
    if (bits < 65) {
        return NULL;
    }
    initGcrypt();
    if (gcry_sexp_build(&params, NULL, "(genkey (rsa (nbits %d)))", (int) bits) != 0) {
        return NULL;
    }
    gcry_error_t err = gcry_pk_genkey(&key, params);
    gcry_sexp_release(params);
    if (err != 0) {
        return NULL;
    }
    gcry_sexp_t priv = gcry_sexp_find_token(key, "private-key", 0);
    jbyteArray a = sexpBytes(env, priv);
    gcry_sexp_release(priv);
    gcry_sexp_release(key);
    return a;
}

/* e(byte[]): the key pair the server uses. */
static void nSetKey(JNIEnv *env, jobject self, jbyteArray data) {
    Core *c = core(env, self);
    gcry_sexp_t key;
    if (c == NULL) {
        return;
    }
    initGcrypt();
    jsize n = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    jbyte *p = n > 0 ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    gcry_error_t err = n > 0 ? gcry_sexp_new(&key, p, n, 1) : GPG_ERR_INV_ARG;
    if (p != NULL) {
        (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
    }
    if (err == 0 && gcry_pk_testkey(key) != 0) {
        gcry_sexp_release(key);
        err = GPG_ERR_BAD_SECKEY;
    }
    if (err != 0) {
        throwVnc(env, ERR_INVALID_PARAMETER);
        return;
    }
    if (c->key != NULL) {
        gcry_sexp_release(c->key);
    }
    c->key = key;
}

/* aa(): the keygrip (SHA-1 of the public key) of the key set with e(byte[]); null without one. */
static jbyteArray nServerSignature(JNIEnv *env, jobject self) {
    Core *c = core(env, self);
    unsigned char grip[20];
    if (c == NULL || c->key == NULL || gcry_pk_get_keygrip(c->key, grip) == NULL) {
        return NULL;
    }
    jbyteArray a = (*env)->NewByteArray(env, 20);
    (*env)->SetByteArrayRegion(env, a, 0, 20, (jbyte *) grip);
    return a;
}

/* i(String): licences are never accepted. */
static void refuseLicense(JNIEnv *env) {
    jmethodID ctor = (*env)->GetMethodID(env, licenseExceptionClass, "<init>", "()V");
    (*env)->Throw(env, (jthrowable) (*env)->NewObject(env, licenseExceptionClass, ctor));
}

static jbyteArray nAddLicense(JNIEnv *env, jobject self, jstring description) {
    refuseLicense(env);
    return NULL;
}

/* b(int, byte[]): a licence feature key, refused like a licence. */
static void nAddLicenseFeature(JNIEnv *env, jobject self, jint featureId, jbyteArray key) {
    refuseLicense(env);
}

static jboolean nLocalFeatureCheck(JNIEnv *env, jobject self, jintArray result) {
    return JNI_FALSE;
}

static jint nAddRemoteFeatureCheck(JNIEnv *env, jobject self, jintArray features) {
    Core *c = core(env, self);
    return c == NULL ? 0 : ++c->nFeatureChecks;
}

/* ---- natives: values kept where Java reads them back, nothing on the wire ---- */

static jint nRegisterExtension(JNIEnv *env, jobject self, jstring name) {
    Core *c = core(env, self);
    if (c == NULL || name == NULL) {
        return 0;
    }
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    int id = 0;
    for (int i = 0; i < c->nExt && id == 0; i++) {
        if (strncmp(c->extNames[i], s, 63) == 0) {
            id = i + 1;
        }
    }
    if (id == 0 && c->nExt < 64) {
        strncpy(c->extNames[c->nExt], s, 63);
        id = ++c->nExt;
    }
    (*env)->ReleaseStringUTFChars(env, name, s);
    return id;
}

static jint nAddEncoder(JNIEnv *env, jobject self, jobject encoder) {
    Core *c = core(env, self);
    return c == NULL ? 0 : ++c->nEncoders;
}

static void nServerDisplayConfiguration(JNIEnv *env, jobject self, jboolean remove, jint major, jint minor,
                                        jint fbConfiguration, jint pixelWidth, jint pixelHeight, jint pfSupport) {
    Core *c = core(env, self);
    if (c != NULL) {
        int v[3] = {!remove, major, minor};
        memcpy(c->mlServer, v, sizeof v);
    }
}

static void nServerEventConfiguration(JNIEnv *env, jobject self, jboolean remove, jstring kl, jstring kc,
                                      jstring ul, jstring uc, jint knob, jint device, jint multimedia,
                                      jint misc, jint pointer) {
}

/* d(5 x int[]): the event mapping, kept for c(5 x int[]). */
static void nSetEventMapping(JNIEnv *env, jobject self, jintArray a0, jintArray a1, jintArray a2,
                             jintArray a3, jintArray a4) {
    Core *c = core(env, self);
    jintArray a[5] = {a0, a1, a2, a3, a4};
    if (c == NULL) {
        return;
    }
    for (int i = 0; i < 5; i++) {
        jsize n = a[i] == NULL ? 0 : (*env)->GetArrayLength(env, a[i]);
        free(c->mapping[i]);
        c->mapping[i] = malloc(sizeof(int) * (n > 0 ? n : 1));
        c->mappingLen[i] = n;
        if (n > 0) {
            (*env)->GetIntArrayRegion(env, a[i], 0, n, c->mapping[i]);
        }
    }
}

static void nGetEventMapping(JNIEnv *env, jobject self, jintArray a0, jintArray a1, jintArray a2,
                             jintArray a3, jintArray a4) {
    Core *c = core(env, self);
    jintArray a[5] = {a0, a1, a2, a3, a4};
    if (c == NULL) {
        return;
    }
    for (int i = 0; i < 5; i++) {
        jsize n = a[i] == NULL ? 0 : (*env)->GetArrayLength(env, a[i]);
        if (n > c->mappingLen[i]) {
            n = c->mappingLen[i];
        }
        if (n > 0) {
            (*env)->SetIntArrayRegion(env, a[i], 0, n, c->mapping[i]);
        }
    }
}

/* ae()/af(): server MirrorLink version from the server display configuration sent. */
static jint mlServerValue(JNIEnv *env, jobject self, int index) {
    Core *c = core(env, self);
    if (c == NULL || !c->mlServer[0]) {
        throwVnc(env, ERR_STATE);
        return 0;
    }
    return c->mlServer[index];
}

static jint nServerMajor(JNIEnv *env, jobject self) {
    return mlServerValue(env, self, 1);
}

static jint nServerMinor(JNIEnv *env, jobject self) {
    return mlServerValue(env, self, 2);
}

/* ag()/ah(): no MirrorLink client display configuration ever arrives here. */
static jint nClientVersion(JNIEnv *env, jobject self) {
    throwVnc(env, ERR_STATE);
    return 0;
}

static void nVoid(JNIEnv *env, jobject self) {
}

static void nInt(JNIEnv *env, jobject self, jint value) {
}

static void nBool(JNIEnv *env, jobject self, jboolean value) {
}

static void nBoolInt(JNIEnv *env, jobject self, jboolean flag, jint value) {
}

static void nIntBool(JNIEnv *env, jobject self, jint value, jboolean flag) {
}

static void nIntInt(JNIEnv *env, jobject self, jint a, jint b) {
}

static void nStrings(JNIEnv *env, jobject self, jstring a, jstring b) {
}

static void nExtensionMessage(JNIEnv *env, jobject self, jint type, jbyteArray data, jint off, jint len) {
}

static void nContextInformation(JNIEnv *env, jobject self, jobject list) {
}

#define CLASSES "Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;" \
                "Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;"
#define STR "Ljava/lang/String;"
#define INTS5 "([I[I[I[I[I)V"

static JNINativeMethod methods[] = {
    {"a", "(" STR STR STR STR CLASSES ")J", (void *) nCreate},
    {"j", "(I)V", (void *) nInt},
    {"i", "(Z)V", (void *) nReset},
    {"J", "()Z", (void *) nBacklogged},
    {"K", "()Z", (void *) nOutputPending},
    {"c", "(IIII)V", (void *) nDirty},
    {"L", "()Z", (void *) nNoViewer},
    {"M", "()Z", (void *) nNotificationsClear},
    {"N", "()Z", (void *) nFrozen},
    {"j", "(Z)V", (void *) nBool},
    {"O", "()I", (void *) nDelay},
    {"P", "()V", (void *) nEndSession},
    {"Q", "()I", (void *) nPendingEvents},
    {"R", "()I", (void *) nZero},
    {"S", "()I", (void *) nProcess},
    {"T", "()V", (void *) nServerInit},
    {"U", "()V", (void *) nSetupEventHandling},
    {"V", "()V", (void *) nBell},
    {"W", "()I", (void *) nRfbMajor},
    {"X", "()I", (void *) nCutTextEncoding},
    {"Y", "()V", (void *) nDestroy},
    {"d", "(IIII)V", (void *) nDirty},
    {"e", "(IIII)V", (void *) nDisplayMode},
    {"b", "(III)V", (void *) nPointerTransform},
    {"a", "([BII)I", (void *) nIn},
    {"b", "([BII)I", (void *) nOut},
    {"Z", "()I", (void *) nPendingEvents},
    {"k", "(I)[B", (void *) nGenerateKey},
    {"e", "([B)V", (void *) nSetKey},
    {"k", "(Z)V", (void *) nBool},
    {"b", "(ZI)V", (void *) nBoolInt},
    {"aa", "()[B", (void *) nServerSignature},
    {"l", "(Z)V", (void *) nBool},
    {"b", "(" STR STR ")V", (void *) nStrings},
    {"f", "([B)V", (void *) nCutText},
    {"g", "(" STR ")V", (void *) nDesktopName},
    {"h", "(" STR ")I", (void *) nRegisterExtension},
    {"b", "(I[BII)V", (void *) nExtensionMessage},
    {"m", "(Z)V", (void *) nFreeze},
    {"l", "(I)V", (void *) nInt},
    {"a", "(IIIII)V", (void *) nFrameFormat},
    {"a", "(Ljava/io/FileDescriptor;I)V", (void *) nFrameFd},
    {"i", "(" STR ")[B", (void *) nAddLicense},
    {"b", "(I[B)V", (void *) nAddLicenseFeature},
    {"m", "(I)V", (void *) nInt},
    {"d", "([I)I", (void *) nAddRemoteFeatureCheck},
    {"e", "([I)Z", (void *) nLocalFeatureCheck},
    {"ab", "()V", (void *) nVoid},
    {"a", "(ZIIIIII)V", (void *) nServerDisplayConfiguration},
    {"a", "(Z" STR STR STR STR "IIIII)V", (void *) nServerEventConfiguration},
    {"ac", "()V", (void *) nVoid},
    {"n", "(I)V", (void *) nInt},
    {"b", "(Ljava/util/List;)V", (void *) nContextInformation},
    {"c", INTS5, (void *) nGetEventMapping},
    {"d", INTS5, (void *) nSetEventMapping},
    {"o", "(I)V", (void *) nInt},
    {"f", "(II)V", (void *) nIntInt},
    {"p", "(I)V", (void *) nInt},
    {"c", "(IZ)V", (void *) nIntBool},
    {"g", "(II)V", (void *) nIntInt},
    {"d", "(IZ)V", (void *) nIntBool},
    {"ad", "()Ljava/nio/ByteBuffer;", (void *) nFrameBuffer},
    {"c", "(Landroid/graphics/Rect;)V", (void *) nFrameRect},
    {"q", "(I)V", (void *) nInt},
    {"b", "(Lcom/lantarex/vncserver/android/implementation/ExternalEncoder;)I", (void *) nAddEncoder},
    {"ae", "()I", (void *) nServerMajor},
    {"af", "()I", (void *) nServerMinor},
    {"ag", "()I", (void *) nClientVersion},
    {"ah", "()I", (void *) nClientVersion},
};

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    jclass cls = (*env)->FindClass(env, "com/lantarex/vncserver/android/implementation/VncServerCore");
    jclass fdc = (*env)->FindClass(env, "java/io/FileDescriptor");
    jclass rect = (*env)->FindClass(env, "android/graphics/Rect");
    jclass ex = (*env)->FindClass(env, "com/lantarex/vncserver/core/VncException");
    jclass lex = (*env)->FindClass(env, "com/lantarex/vncserver/core/VncLicenseNotValidException");
    if (cls == NULL || fdc == NULL || rect == NULL || ex == NULL || lex == NULL) {
        return JNI_ERR;
    }
    handleField = (*env)->GetFieldID(env, cls, "handle", "J");
    fdField = (*env)->GetFieldID(env, fdc, "fd", "I");
    rectLeft = (*env)->GetFieldID(env, rect, "left", "I");
    rectTop = (*env)->GetFieldID(env, rect, "top", "I");
    rectRight = (*env)->GetFieldID(env, rect, "right", "I");
    rectBottom = (*env)->GetFieldID(env, rect, "bottom", "I");
    getDelegateObject = (*env)->GetMethodID(env, cls, "getDelegateObject", "()Ljava/lang/Object;");
    setDelegateArrayBytes = (*env)->GetMethodID(env, cls, "setDelegateArrayBytes", "([B)V");
    setDelegateIntArrayValues = (*env)->GetMethodID(env, cls, "setDelegateIntArrayValues", "([I)V");
    setDelegatePixelFormat = (*env)->GetMethodID(env, cls, "setDelegatePixelFormat", "(Ljava/lang/Object;)V");
    setDelegateInts = (*env)->GetMethodID(env, cls, "setDelegateInts", "(II)V");
    enableEventHandling = (*env)->GetMethodID(env, cls, "enableEventHandling", "()V");
    if ((*env)->ExceptionCheck(env)) {
        return JNI_ERR;
    }
    vncExceptionClass = (*env)->NewGlobalRef(env, ex);
    licenseExceptionClass = (*env)->NewGlobalRef(env, lex);
    if ((*env)->RegisterNatives(env, cls, methods, sizeof methods / sizeof methods[0]) != 0) {
        return JNI_ERR;
    }
    rfbLog = noLog;
    return JNI_VERSION_1_6;
}
