/*
 * Stand-in for the native shell's named-pipe library (PipeDll), the JNI side of
 * nc.starter.pipe.PipeService, over a Unix-domain socket at /tmp/<pipe name>. create listens
 * there and, on its own thread, accepts the shell's connection and hands each line received to
 * the static PipeService.printMessage(String). postMsg writes a message and a newline to the
 * shell, sendMsg writes one and waits for the next line as its answer, close closes and removes
 * the socket.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

static JavaVM *jvm;
static jclass serviceClass;
static int listenFd = -1;
static int clientFd = -1;
static char socketPath[sizeof(((struct sockaddr_un *)0)->sun_path)];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
/* While sendMsg waits, the reading thread hands it the next line instead of delivering it. */
static pthread_cond_t answered = PTHREAD_COND_INITIALIZER;
static int awaiting;
static int answerLen;
static char answer[65536];

static void deliver(JNIEnv *env, jmethodID print, const char *line) {
  jstring s = (*env)->NewStringUTF(env, line);
  (*env)->CallStaticIntMethod(env, serviceClass, print, s);
  if ((*env)->ExceptionCheck(env))
    (*env)->ExceptionClear(env);
  (*env)->DeleteLocalRef(env, s);
}

/* Reads one line of at most size-1 bytes; returns its length, or -1 at the end of the stream. */
static int readLine(int fd, char *buf, int size) {
  int n = 0;
  char c;
  while (n < size - 1) {
    ssize_t r = read(fd, &c, 1);
    if (r <= 0)
      return n > 0 ? n : -1;
    if (c == '\n')
      break;
    if (c != '\r')
      buf[n++] = c;
  }
  buf[n] = 0;
  return n;
}

static void *acceptLoop(void *arg) {
  JNIEnv *env;
  char line[65536];
  (void)arg;
  if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL) != JNI_OK)
    return NULL;
  jmethodID print = (*env)->GetStaticMethodID(env, serviceClass, "printMessage", "(Ljava/lang/String;)I");
  for (;;) {
    int fd = accept(listenFd, NULL, NULL);
    if (fd < 0) {
      if (errno == EINTR)
        continue;
      break;
    }
    pthread_mutex_lock(&lock);
    clientFd = fd;
    pthread_mutex_unlock(&lock);
    int n;
    while ((n = readLine(fd, line, sizeof line)) >= 0) {
      pthread_mutex_lock(&lock);
      if (awaiting) {
        memcpy(answer, line, n);
        answerLen = n;
        awaiting = 0;
        pthread_cond_broadcast(&answered);
        pthread_mutex_unlock(&lock);
        continue;
      }
      pthread_mutex_unlock(&lock);
      deliver(env, print, line);
    }
    pthread_mutex_lock(&lock);
    if (clientFd == fd)
      clientFd = -1;
    awaiting = 0;
    pthread_cond_broadcast(&answered);
    pthread_mutex_unlock(&lock);
    close(fd);
  }
  (*jvm)->DetachCurrentThread(jvm);
  return NULL;
}

JNIEXPORT jint JNICALL Java_nc_starter_pipe_PipeService_create(JNIEnv *env, jobject self, jstring name, jobject service) {
  struct sockaddr_un addr;
  pthread_t thread;
  const char *n = (*env)->GetStringUTFChars(env, name, NULL);
  (void)self;
  (void)service;
  snprintf(socketPath, sizeof socketPath, "/tmp/%s", n);
  (*env)->ReleaseStringUTFChars(env, name, n);

  (*env)->GetJavaVM(env, &jvm);
  jclass c = (*env)->FindClass(env, "nc/starter/pipe/PipeService");
  if (c == NULL)
    return EINVAL;
  serviceClass = (*env)->NewGlobalRef(env, c);

  listenFd = socket(AF_UNIX, SOCK_STREAM, 0);
  if (listenFd < 0)
    return errno;
  memset(&addr, 0, sizeof addr);
  addr.sun_family = AF_UNIX;
  strncpy(addr.sun_path, socketPath, sizeof addr.sun_path - 1);
  unlink(socketPath);
  if (bind(listenFd, (struct sockaddr *)&addr, sizeof addr) < 0 || listen(listenFd, 1) < 0) {
    int err = errno;
    close(listenFd);
    listenFd = -1;
    return err;
  }
  if (pthread_create(&thread, NULL, acceptLoop, NULL) != 0)
    return EAGAIN;
  pthread_detach(thread);
  return 0;
}

static jboolean writeMessage(JNIEnv *env, int fd, jbyteArray msg) {
  jsize len = (*env)->GetArrayLength(env, msg);
  jbyte *bytes = (*env)->GetByteArrayElements(env, msg, NULL);
  int ok = write(fd, bytes, len) == len && write(fd, "\n", 1) == 1;
  (*env)->ReleaseByteArrayElements(env, msg, bytes, JNI_ABORT);
  return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_nc_starter_pipe_PipeService_postMsg(JNIEnv *env, jobject self, jbyteArray msg) {
  jboolean ok = JNI_FALSE;
  (void)self;
  pthread_mutex_lock(&lock);
  if (clientFd >= 0)
    ok = writeMessage(env, clientFd, msg);
  pthread_mutex_unlock(&lock);
  return ok;
}

/* The answer line is copied into out, cut to its length; it is not delivered to printMessage. */
JNIEXPORT jboolean JNICALL Java_nc_starter_pipe_PipeService_sendMsg(JNIEnv *env, jobject self, jbyteArray in, jbyteArray out) {
  int n;
  (void)self;
  pthread_mutex_lock(&lock);
  answerLen = -1;
  awaiting = 1;
  if (clientFd < 0 || !writeMessage(env, clientFd, in)) {
    awaiting = 0;
    pthread_mutex_unlock(&lock);
    return JNI_FALSE;
  }
  while (awaiting)
    pthread_cond_wait(&answered, &lock);
  n = answerLen;
  if (n >= 0) {
    jsize max = (*env)->GetArrayLength(env, out);
    (*env)->SetByteArrayRegion(env, out, 0, n < max ? n : max, (jbyte *)answer);
  }
  pthread_mutex_unlock(&lock);
  return n >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_nc_starter_pipe_PipeService_close(JNIEnv *env, jobject self) {
  (void)env;
  (void)self;
  pthread_mutex_lock(&lock);
  if (clientFd >= 0)
    shutdown(clientFd, SHUT_RDWR);
  pthread_mutex_unlock(&lock);
  if (listenFd < 0)
    return JNI_FALSE;
  shutdown(listenFd, SHUT_RDWR);
  close(listenFd);
  listenFd = -1;
  unlink(socketPath);
  return JNI_TRUE;
}
