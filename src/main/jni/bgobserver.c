/*
 * libbgobserver: GameJNI.bgobserver(datadir, processname, feedbackurl, sdkversion), called by
 * StaticsService, forks a watcher process named processname that outlives the app. The watcher waits
 * until datadir is gone (the app was uninstalled), then opens feedbackurl the way a native process on
 * Android opens a page: `am start -a android.intent.action.VIEW -d <url>`, with `--user 0` from SDK 17.
 * The watcher looks once a second; `am` is found through PATH.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/prctl.h>
#include <sys/wait.h>

static char *copy_string(JNIEnv *env, jstring s)
{
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

static void watch(const char *datadir, const char *processname, char **argv)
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
		close(fd);

	while (access(datadir, F_OK) == 0)
		sleep(1);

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
	int n = 0;
	pid_t pid;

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

	/* The first child forks the watcher and exits, so the watcher belongs to init, not to the app. */
	pid = fork();
	if (pid == 0) {
		if (fork() == 0)
			watch(dir, name, argv);
		_exit(0);
	}
	if (pid > 0)
		waitpid(pid, NULL, 0);

	free(dir);
	free(name);
	free(url);
}
