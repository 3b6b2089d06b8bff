/*
 * libbgobserver: GameJNI.bgobserver(datadir, processname, feedbackurl, sdkversion), called by
 * StaticsService, forks a watcher process named processname that outlives the app. The watcher waits
 * until datadir is gone (the app was uninstalled), then opens feedbackurl the way a native process on
 * Android opens a page: `am start -a android.intent.action.VIEW -d <url>`, with `--user 0` from SDK 17.
 * The watcher looks once a second; `am` is found through PATH. While it watches, it holds an
 * abstract-namespace socket named after processname and datadir, so a second call for the same pair
 * forks no second watcher.
 */
#include <jni.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/prctl.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <sys/wait.h>

static char *copy_string(JNIEnv *env, jstring s)
{
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

static void watch(const char *datadir, const char *processname, char **argv, int lock)
{
	int fd;

	setsid();
	prctl(PR_SET_NAME, processname, 0, 0, 0);
	/* Detached from the app: nothing of its files, pipes or output is kept open. */
	fd = open("/dev/null", O_RDWR);
	dup2(fd, 0);
	dup2(fd, 1);
	dup2(fd, 2);
	for (fd = 3; fd < 1024; fd++)
		if (fd != lock)
			close(fd);

	while (access(datadir, F_OK) == 0)
		sleep(1);
	close(lock);

	execvp(argv[0], argv);
	_exit(1);
}

JNIEXPORT void JNICALL Java_com_galtenor_kxqp_GameJNI_bgobserver(JNIEnv *env, jclass clazz,
		jstring datadir, jstring processname, jstring feedbackurl, jint sdkversion)
{
	char *dir = copy_string(env, datadir);
	char *name = copy_string(env, processname);
	char *url = copy_string(env, feedbackurl);
	char *argv[10];
	int n = 0, lock;
	pid_t pid;
	struct sockaddr_un addr;
	socklen_t len;

	argv[n++] = "am";
	argv[n++] = "start";
	if (sdkversion >= 17) {
		argv[n++] = "--user";
		argv[n++] = "0";
	}
	argv[n++] = "-a";
	argv[n++] = "android.intent.action.VIEW";
	argv[n++] = "-d";
	argv[n++] = url;
	argv[n] = NULL;

	/* The name is taken while a watcher of this process name watches this folder. */
	memset(&addr, 0, sizeof(addr));
	addr.sun_family = AF_UNIX;
	len = offsetof(struct sockaddr_un, sun_path) + 1
		+ snprintf(addr.sun_path + 1, sizeof(addr.sun_path) - 1, "%s:%s", name, dir);
	if (len > sizeof(addr))
		len = sizeof(addr);
	lock = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
	if (lock >= 0 && bind(lock, (struct sockaddr *) &addr, len) == 0) {
		/* The first child forks the watcher and exits, so the watcher belongs to init, not to the app. */
		pid = fork();
		if (pid == 0) {
			if (fork() == 0)
				watch(dir, name, argv, lock);
			_exit(0);
		}
		if (pid > 0)
			waitpid(pid, NULL, 0);
	}
	if (lock >= 0)
		close(lock);

	free(dir);
	free(name);
	free(url);
}
