/*
 * Stand-in for the app's native audio/transport library, libbuzzappaac.
 *
 * It implements every native method of com.melviria.NativeLib through JNI:
 * - the transport is real: a UDP socket bound on 127.0.0.1 at a port the kernel
 *   picks, whose address getMyIP writes into the Java fields callerip/callerport,
 *   and frames sent to and received from the peer given to setPeerIP;
 * - the codec is not: encode and decode pass 16-bit PCM through unchanged as
 *   little-endian bytes, in place of the AAC codec.
 *
 * Address encoding: callerip is the IPv4 address as an int in host byte order
 * (127.0.0.1 is 2130706433) and callerport the port number. The callers send
 * both as decimal strings and the peer hands them back to setPeerIP, which takes
 * the same form.
 *
 * Each NativeLib object has its own state (socket, peer, close generation),
 * found through a weak global reference. A mutex guards that state; the receive
 * path polls a duplicate of the descriptor, so close() from another thread never
 * pulls a descriptor out from under a running receive.
 *
 * Plain C99 with POSIX sockets and pthreads; no other libraries.
 */

#define _POSIX_C_SOURCE 200809L

#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

/* How long udpgetframe waits for a datagram before returning 0. */
#define RECV_TIMEOUT_MS 150
/* How long udpgetframe pauses when no socket is open, so polling loops do not spin. */
#define IDLE_WAIT_MS 20
/* How often udpcall rechecks its state while it waits. */
#define CALL_WAIT_MS 100
/* The largest UDP payload over IPv4. */
#define MAX_DATAGRAM 65507

struct lib_state {
	jweak owner;			/* the NativeLib object this state belongs to */
	pthread_mutex_t lock;
	pthread_cond_t changed;		/* signalled when the socket is closed */
	int fd;				/* bound UDP socket, or -1 */
	unsigned long generation;	/* bumped by every close() / closeServerSocket() */
	int peer_set;
	struct sockaddr_in peer;
	struct lib_state *next;
};

static pthread_mutex_t registry_lock = PTHREAD_MUTEX_INITIALIZER;
static struct lib_state *registry;

static void sleep_ms(long ms)
{
	struct timespec ts;

	ts.tv_sec = ms / 1000;
	ts.tv_nsec = (ms % 1000) * 1000000L;
	while (nanosleep(&ts, &ts) == -1 && errno == EINTR)
		;
}

/*
 * Returns the state of obj, creating it on first use. States whose object has
 * been collected are released on the way: nothing can still be using them,
 * since a thread in a native method keeps its object reachable. States never
 * move, so the pointer stays valid without the registry lock.
 */
static struct lib_state *state_of(JNIEnv *env, jobject obj)
{
	struct lib_state **link, *s, *found = NULL;

	if (obj == NULL)
		return NULL;
	pthread_mutex_lock(&registry_lock);
	link = &registry;
	while ((s = *link) != NULL) {
		if ((*env)->IsSameObject(env, s->owner, NULL)) {
			*link = s->next;
			if (s->fd >= 0)
				close(s->fd);
			(*env)->DeleteWeakGlobalRef(env, s->owner);
			pthread_cond_destroy(&s->changed);
			pthread_mutex_destroy(&s->lock);
			free(s);
			continue;
		}
		if (found == NULL && (*env)->IsSameObject(env, s->owner, obj))
			found = s;
		link = &s->next;
	}
	if (found == NULL) {
		found = calloc(1, sizeof(*found));
		if (found != NULL) {
			found->owner = (*env)->NewWeakGlobalRef(env, obj);
			if (found->owner == NULL) {
				free(found);
				found = NULL;
			} else {
				pthread_mutex_init(&found->lock, NULL);
				pthread_cond_init(&found->changed, NULL);
				found->fd = -1;
				found->next = registry;
				registry = found;
			}
		}
	}
	pthread_mutex_unlock(&registry_lock);
	return found;
}

/* Closes the socket, if any, and wakes udpcall. Safe to repeat. */
static void release_socket(JNIEnv *env, jobject obj)
{
	struct lib_state *s = state_of(env, obj);

	if (s == NULL)
		return;
	pthread_mutex_lock(&s->lock);
	if (s->fd >= 0) {
		close(s->fd);
		s->fd = -1;
	}
	s->generation++;
	pthread_cond_broadcast(&s->changed);
	pthread_mutex_unlock(&s->lock);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void)vm;
	(void)reserved;
	return JNI_VERSION_1_6;
}

JNIEXPORT jint JNICALL Java_com_melviria_NativeLib_open(JNIEnv *env, jobject obj,
		jint streamtype, jint channels, jint sr, jboolean isOpus)
{
	(void)env;
	(void)obj;
	(void)streamtype;
	(void)channels;
	(void)sr;
	(void)isOpus;
	return 0;
}

JNIEXPORT void JNICALL Java_com_melviria_NativeLib_encodedinit(JNIEnv *env, jobject obj)
{
	(void)env;
	(void)obj;
}

/* Binds a UDP socket on 127.0.0.1 at a kernel-chosen port. An open socket is kept. */
JNIEXPORT void JNICALL Java_com_melviria_NativeLib_openServerSocket(JNIEnv *env, jobject obj)
{
	struct lib_state *s = state_of(env, obj);
	struct sockaddr_in addr;
	int fd;

	if (s == NULL)
		return;
	pthread_mutex_lock(&s->lock);
	if (s->fd < 0) {
		fd = socket(AF_INET, SOCK_DGRAM, 0);
		if (fd >= 0) {
			fcntl(fd, F_SETFD, FD_CLOEXEC);
			memset(&addr, 0, sizeof(addr));
			addr.sin_family = AF_INET;
			addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
			addr.sin_port = htons(0);
			if (bind(fd, (struct sockaddr *)&addr, sizeof(addr)) == 0) {
				s->fd = fd;
			} else {
				close(fd);
			}
		}
	}
	pthread_mutex_unlock(&s->lock);
}

/*
 * Writes the bound address into callerip (IPv4, host byte order) and callerport.
 * The argument (the network state) is not used. Returns 0, or -1 with both
 * fields set to 0 when no socket is open.
 */
JNIEXPORT jint JNICALL Java_com_melviria_NativeLib_getMyIP(JNIEnv *env, jobject obj, jint network)
{
	struct lib_state *s = state_of(env, obj);
	struct sockaddr_in addr;
	socklen_t addrlen = sizeof(addr);
	jint ip = 0, port = 0, rc = -1;
	jclass cls;
	jfieldID ipField, portField;

	(void)network;
	if (s != NULL) {
		pthread_mutex_lock(&s->lock);
		memset(&addr, 0, sizeof(addr));
		if (s->fd >= 0 && getsockname(s->fd, (struct sockaddr *)&addr, &addrlen) == 0
				&& addr.sin_family == AF_INET) {
			ip = (jint)ntohl(addr.sin_addr.s_addr);
			port = (jint)ntohs(addr.sin_port);
			rc = 0;
		}
		pthread_mutex_unlock(&s->lock);
	}
	cls = (*env)->GetObjectClass(env, obj);
	if (cls == NULL)
		return -1;
	ipField = (*env)->GetFieldID(env, cls, "callerip", "I");
	if (ipField == NULL)
		return -1;
	portField = (*env)->GetFieldID(env, cls, "callerport", "I");
	if (portField == NULL)
		return -1;
	(*env)->SetIntField(env, obj, ipField, ip);
	(*env)->SetIntField(env, obj, portField, port);
	return rc;
}

/* Takes the form getMyIP writes: IPv4 in host byte order and a port in 1..65535. */
JNIEXPORT void JNICALL Java_com_melviria_NativeLib_setPeerIP(JNIEnv *env, jobject obj,
		jint ip, jint port)
{
	struct lib_state *s = state_of(env, obj);

	if (s == NULL)
		return;
	pthread_mutex_lock(&s->lock);
	memset(&s->peer, 0, sizeof(s->peer));
	s->peer_set = 0;
	if (port > 0 && port <= 65535) {
		s->peer.sin_family = AF_INET;
		s->peer.sin_addr.s_addr = htonl((uint32_t)ip);
		s->peer.sin_port = htons((uint16_t)port);
		s->peer_set = 1;
	}
	pthread_mutex_unlock(&s->lock);
}

/* Sends the first len bytes of audio as one datagram to the peer. Dropped without socket or peer. */
JNIEXPORT void JNICALL Java_com_melviria_NativeLib_udpdatasend(JNIEnv *env, jobject obj,
		jbyteArray audio, jint len)
{
	struct lib_state *s = state_of(env, obj);
	jbyte *data;
	jsize n;

	if (s == NULL || audio == NULL || len <= 0)
		return;
	n = (*env)->GetArrayLength(env, audio);
	if (len < n)
		n = len;
	if (n > MAX_DATAGRAM)
		n = MAX_DATAGRAM;
	if (n <= 0)
		return;
	data = malloc((size_t)n);
	if (data == NULL)
		return;
	(*env)->GetByteArrayRegion(env, audio, 0, n, data);
	pthread_mutex_lock(&s->lock);
	if (s->fd >= 0 && s->peer_set)
		sendto(s->fd, data, (size_t)n, MSG_DONTWAIT,
				(struct sockaddr *)&s->peer, sizeof(s->peer));
	pthread_mutex_unlock(&s->lock);
	free(data);
}

/*
 * Receives one datagram into buff (truncated to its length) and returns its
 * length. Returns 0 when nothing came within RECV_TIMEOUT_MS, or when no socket
 * is open (after a short pause, so the callers' polling loops do not spin).
 */
JNIEXPORT jint JNICALL Java_com_melviria_NativeLib_udpgetframe(JNIEnv *env, jobject obj,
		jbyteArray buff)
{
	struct lib_state *s = state_of(env, obj);
	struct pollfd pfd;
	jbyte *data;
	jsize cap;
	ssize_t got;
	int fd = -1;

	if (s == NULL || buff == NULL)
		return 0;
	cap = (*env)->GetArrayLength(env, buff);
	if (cap <= 0)
		return 0;
	if (cap > MAX_DATAGRAM)
		cap = MAX_DATAGRAM;

	/* A private duplicate keeps the socket usable here even if close() runs meanwhile. */
	pthread_mutex_lock(&s->lock);
	if (s->fd >= 0)
		fd = fcntl(s->fd, F_DUPFD_CLOEXEC, 0);
	pthread_mutex_unlock(&s->lock);
	if (fd < 0) {
		sleep_ms(IDLE_WAIT_MS);
		return 0;
	}

	pfd.fd = fd;
	pfd.events = POLLIN;
	pfd.revents = 0;
	if (poll(&pfd, 1, RECV_TIMEOUT_MS) <= 0 || !(pfd.revents & POLLIN)) {
		close(fd);
		return 0;
	}
	data = malloc((size_t)cap);
	if (data == NULL) {
		close(fd);
		return 0;
	}
	got = recv(fd, data, (size_t)cap, MSG_DONTWAIT);
	close(fd);
	if (got > 0)
		(*env)->SetByteArrayRegion(env, buff, 0, (jsize)got, data);
	free(data);
	return got > 0 ? (jint)got : 0;
}

/*
 * Blocks until close() or closeServerSocket() is called on this object.
 * Returns at once when no socket is open.
 */
JNIEXPORT void JNICALL Java_com_melviria_NativeLib_udpcall(JNIEnv *env, jobject obj)
{
	struct lib_state *s = state_of(env, obj);
	unsigned long start;

	if (s == NULL)
		return;
	pthread_mutex_lock(&s->lock);
	start = s->generation;
	while (s->fd >= 0 && s->generation == start) {
		struct timespec until;

		clock_gettime(CLOCK_REALTIME, &until);
		until.tv_nsec += CALL_WAIT_MS * 1000000L;
		if (until.tv_nsec >= 1000000000L) {
			until.tv_sec += 1;
			until.tv_nsec -= 1000000000L;
		}
		pthread_cond_timedwait(&s->changed, &s->lock, &until);
	}
	pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_com_melviria_NativeLib_close(JNIEnv *env, jobject obj)
{
	release_socket(env, obj);
}

JNIEXPORT void JNICALL Java_com_melviria_NativeLib_closeServerSocket(JNIEnv *env, jobject obj)
{
	release_socket(env, obj);
}

/*
 * PCM pass-through: copies up to count samples of buff, as many as fit in
 * midbuff, as little-endian bytes, and returns the number of bytes written.
 * buffsize is not used (the callers pass 0).
 */
JNIEXPORT jint JNICALL Java_com_melviria_NativeLib_encode(JNIEnv *env, jobject obj,
		jshortArray buff, jint buffsize, jbyteArray midbuff, jint count)
{
	jsize n, i;
	jshort *pcm;
	jbyte *bytes;

	(void)obj;
	(void)buffsize;
	if (buff == NULL || midbuff == NULL || count <= 0)
		return 0;
	n = (*env)->GetArrayLength(env, buff);
	if (count < n)
		n = count;
	if ((*env)->GetArrayLength(env, midbuff) / 2 < n)
		n = (*env)->GetArrayLength(env, midbuff) / 2;
	if (n <= 0)
		return 0;
	pcm = malloc((size_t)n * sizeof(*pcm));
	bytes = malloc((size_t)n * 2);
	if (pcm == NULL || bytes == NULL) {
		free(pcm);
		free(bytes);
		return 0;
	}
	(*env)->GetShortArrayRegion(env, buff, 0, n, pcm);
	for (i = 0; i < n; i++) {
		uint16_t v = (uint16_t)pcm[i];

		bytes[2 * i] = (jbyte)(v & 0xff);
		bytes[2 * i + 1] = (jbyte)(v >> 8);
	}
	(*env)->SetByteArrayRegion(env, midbuff, 0, n * 2, bytes);
	free(pcm);
	free(bytes);
	return n * 2;
}

/* Turns the first range bytes of data into little-endian samples in out; returns their count. */
static jint pcm_from_bytes(JNIEnv *env, jbyteArray data, jshortArray out, jint range)
{
	jsize n, i;
	jbyte *bytes;
	jshort *pcm;

	if (data == NULL || out == NULL || range <= 0)
		return 0;
	n = (*env)->GetArrayLength(env, data);
	if (range < n)
		n = range;
	n /= 2;
	if ((*env)->GetArrayLength(env, out) < n)
		n = (*env)->GetArrayLength(env, out);
	if (n <= 0)
		return 0;
	bytes = malloc((size_t)n * 2);
	pcm = malloc((size_t)n * sizeof(*pcm));
	if (bytes == NULL || pcm == NULL) {
		free(bytes);
		free(pcm);
		return 0;
	}
	(*env)->GetByteArrayRegion(env, data, 0, n * 2, bytes);
	for (i = 0; i < n; i++) {
		uint16_t v = (uint16_t)((uint8_t)bytes[2 * i] | ((uint16_t)(uint8_t)bytes[2 * i + 1] << 8));

		pcm[i] = (jshort)(int16_t)v;
	}
	(*env)->SetShortArrayRegion(env, out, 0, n, pcm);
	free(bytes);
	free(pcm);
	return n;
}

JNIEXPORT jint JNICALL Java_com_melviria_NativeLib_decode(JNIEnv *env, jobject obj,
		jbyteArray data, jshortArray buffTrack, jint range)
{
	(void)obj;
	return pcm_from_bytes(env, data, buffTrack, range);
}

/* The same pass-through as decode, over the whole of pcmAudioData; packnum is not used. */
JNIEXPORT jint JNICALL Java_com_melviria_NativeLib_aacDecodePacket(JNIEnv *env, jobject obj,
		jbyteArray pcmAudioData, jint packnum, jshortArray buffTrack)
{
	(void)obj;
	(void)packnum;
	if (pcmAudioData == NULL)
		return 0;
	return pcm_from_bytes(env, pcmAudioData, buffTrack,
			(*env)->GetArrayLength(env, pcmAudioData));
}
