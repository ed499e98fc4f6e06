/*
 * Stand-in for the filer kernel's natives (Data ONTAP), which the filer's JVM
 * has built in: netapp.io.waflFile, Volume, SnapShot, netapp.servlet.NetappRunner
 * and netapp.util.ONTAP's setCwd and class path, done against Linux.  Errors
 * are answered as the errno numbers of waflException's table; what Linux has no
 * such thing for (setting inode-change and creation times, DOS bits, 8.3 names,
 * ACLs) answers 78, "Function not implemented".  A volume is a folder, its
 * snapshots are <volume>/.snapshot/<name>.  Loaded as an agent library
 * (-agentpath:) so that classes of every class loader find these natives.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <jvmti.h>
#include <errno.h>
#include <fcntl.h>
#include <ftw.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <dirent.h>
#include <sys/stat.h>
#include <sys/sysmacros.h>
#include <sys/types.h>

#define ENOTIMPL 78	/* waflException: "Function not implemented" */

static jvmtiEnv *jvmti;

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
	(*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2);
	return 0;
}

/* Linux errno -> the filer's (BSD) numbers used by waflException's table */
static int werr(int e)
{
	static const int map[][2] = {
		{ EAGAIN, 35 }, { EDEADLK, 11 }, { ENAMETOOLONG, 63 }, { ENOLCK, 77 },
		{ ENOSYS, 78 }, { ENOTEMPTY, 66 }, { ELOOP, 62 }, { EREMOTE, 71 },
		{ EUSERS, 68 }, { ENOTSOCK, 38 }, { EDESTADDRREQ, 39 }, { EMSGSIZE, 40 },
		{ EPROTOTYPE, 41 }, { ENOPROTOOPT, 42 }, { EPROTONOSUPPORT, 43 },
		{ ESOCKTNOSUPPORT, 44 }, { EOPNOTSUPP, 45 }, { EPFNOSUPPORT, 46 },
		{ EAFNOSUPPORT, 47 }, { EADDRINUSE, 48 }, { EADDRNOTAVAIL, 49 },
		{ ENETDOWN, 50 }, { ENETUNREACH, 51 }, { ENETRESET, 52 },
		{ ECONNABORTED, 53 }, { ECONNRESET, 54 }, { ENOBUFS, 55 }, { EISCONN, 56 },
		{ ENOTCONN, 57 }, { ESHUTDOWN, 58 }, { ETOOMANYREFS, 59 }, { ETIMEDOUT, 60 },
		{ ECONNREFUSED, 61 }, { EHOSTDOWN, 64 }, { EHOSTUNREACH, 65 },
		{ EALREADY, 37 }, { EINPROGRESS, 36 }, { ESTALE, 70 }, { EDQUOT, 69 },
	};
	unsigned i;

	for (i = 0; i < sizeof map / sizeof map[0]; i++)
		if (map[i][0] == e)
			return map[i][1];
	return (e > 0 && e <= 34) ? e : 5;
}

static int fail(void)
{
	return werr(errno);
}

/* The path a java.io.File names, as a malloc'd string (NULL if none) */
static char *file_path(JNIEnv *env, jobject file)
{
	jclass c;
	jmethodID m;
	jstring s;
	const char *u;
	char *p;

	if (file == NULL)
		return NULL;
	c = (*env)->FindClass(env, "java/io/File");
	m = (*env)->GetMethodID(env, c, "getPath", "()Ljava/lang/String;");
	s = (jstring) (*env)->CallObjectMethod(env, file, m);
	if (s == NULL)
		return NULL;
	u = (*env)->GetStringUTFChars(env, s, NULL);
	p = strdup(u);
	(*env)->ReleaseStringUTFChars(env, s, u);
	return p;
}

static char *jstr(JNIEnv *env, jstring s)
{
	const char *u;
	char *p;

	if (s == NULL)
		return NULL;
	u = (*env)->GetStringUTFChars(env, s, NULL);
	p = strdup(u);
	(*env)->ReleaseStringUTFChars(env, s, u);
	return p;
}

static int follows(JNIEnv *env, jobject self)
{
	jclass c = (*env)->GetObjectClass(env, self);

	return (*env)->GetBooleanField(env, self, (*env)->GetFieldID(env, c, "followLink", "Z"));
}

static void set_int(JNIEnv *env, jobject o, jclass c, const char *name, jint v)
{
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, name, "I"), v);
}

static void set_long(JNIEnv *env, jobject o, jclass c, const char *name, jlong v)
{
	(*env)->SetLongField(env, o, (*env)->GetFieldID(env, c, name, "J"), v);
}

static jlong millis(struct statx_timestamp t)
{
	return (jlong) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static int wf_type(mode_t m)
{
	switch (m & S_IFMT) {
	case S_IFREG: return 1;
	case S_IFDIR: return 2;
	case S_IFBLK: return 3;
	case S_IFCHR: return 4;
	case S_IFLNK: return 5;
	case S_IFSOCK: return 6;
	case S_IFIFO: return 7;
	}
	return 0;
}

/* waflFile: stat the file into its fields */
static jint do_stat(JNIEnv *env, jobject self, int flags)
{
	jclass c = (*env)->FindClass(env, "netapp/io/waflFile");
	char *p = file_path(env, self);
	struct statx st;
	jint r = 0;

	if (p == NULL)
		return 22;
	if (statx(AT_FDCWD, p, flags, STATX_BASIC_STATS | STATX_BTIME, &st) != 0) {
		r = fail();
	} else {
		long bs = st.stx_blksize ? st.stx_blksize : 512;

		set_int(env, self, c, "type", wf_type(st.stx_mode));
		set_int(env, self, c, "perm", st.stx_mode & 07777);
		set_int(env, self, c, "flags", 0);
		set_int(env, self, c, "nlink", st.stx_nlink);
		set_int(env, self, c, "uid", st.stx_uid);
		set_int(env, self, c, "gid", st.stx_gid);
		set_long(env, self, c, "size", st.stx_size);
		set_int(env, self, c, "blocksize", bs);
		set_int(env, self, c, "blocks", (st.stx_blocks * 512 + bs - 1) / bs);
		set_int(env, self, c, "specdata1", st.stx_rdev_major);
		set_int(env, self, c, "specdata2", (st.stx_rdev_major << 16) | (st.stx_rdev_minor & 0xffff));
		set_int(env, self, c, "fsid", makedev(st.stx_dev_major, st.stx_dev_minor));
		set_int(env, self, c, "fileid", st.stx_ino);
		set_long(env, self, c, "atime", millis(st.stx_atime));
		set_long(env, self, c, "mtime", millis(st.stx_mtime));
		set_long(env, self, c, "ctime", millis(st.stx_ctime));
		set_long(env, self, c, "crtime", (st.stx_mask & STATX_BTIME) ? millis(st.stx_btime) : 0);
	}
	free(p);
	return r;
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_stat0(JNIEnv *env, jobject self)
{
	return do_stat(env, self, 0);
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_lstat0(JNIEnv *env, jobject self)
{
	return do_stat(env, self, AT_SYMLINK_NOFOLLOW);
}

/* Copy the file at path to a Java OutputStream; bytes sent, or -1 */
static jint copy_out(JNIEnv *env, char *path, jobject os)
{
	jclass c;
	jmethodID w;
	jbyteArray buf;
	char b[8192];
	ssize_t n;
	jint total = 0;
	int fd;

	if (path == NULL || os == NULL)
		return -1;
	fd = open(path, O_RDONLY);
	free(path);
	if (fd < 0)
		return -1;
	c = (*env)->GetObjectClass(env, os);
	w = (*env)->GetMethodID(env, c, "write", "([BII)V");
	buf = (*env)->NewByteArray(env, sizeof b);
	while (buf != NULL && (n = read(fd, b, sizeof b)) > 0) {
		(*env)->SetByteArrayRegion(env, buf, 0, n, (jbyte *) b);
		(*env)->CallVoidMethod(env, os, w, buf, 0, (jint) n);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionClear(env);
			n = -1;
			break;
		}
		total += n;
	}
	close(fd);
	return (n < 0 || buf == NULL) ? -1 : total;
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_writeSocket0(JNIEnv *env, jobject self, jobject s)
{
	jobject os;

	if (s == NULL)
		return -1;
	os = (*env)->CallObjectMethod(env, s, (*env)->GetMethodID(env,
		(*env)->GetObjectClass(env, s), "getOutputStream", "()Ljava/io/OutputStream;"));
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return -1;
	}
	return copy_out(env, file_path(env, self), os);
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_writeStream0(JNIEnv *env, jobject self, jobject os)
{
	return copy_out(env, file_path(env, self), os);
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_writeFile0(JNIEnv *env, jclass cls, jobject file, jobject os)
{
	return copy_out(env, file_path(env, file), os);
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_chown0(JNIEnv *env, jobject self, jint owner, jint group)
{
	char *p = file_path(env, self);
	int r;

	if (p == NULL)
		return 22;
	r = (follows(env, self) ? chown(p, owner, group) : lchown(p, owner, group)) ? fail() : 0;
	free(p);
	return r;
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_chmod0(JNIEnv *env, jobject self, jint modes)
{
	char *p = file_path(env, self);
	int r;

	if (p == NULL)
		return 22;
	r = chmod(p, modes & 07777) ? fail() : 0;
	free(p);
	return r;
}

/* This file becomes a new (hard or symbolic) link to target */
static jint make_link(JNIEnv *env, jobject self, jstring target, int sym)
{
	char *p = file_path(env, self), *t = jstr(env, target);
	int r = 22;

	if (p != NULL && t != NULL)
		r = (sym ? symlink(t, p) : link(t, p)) ? fail() : 0;
	free(p);
	free(t);
	return r;
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_link0(JNIEnv *env, jobject self, jstring target)
{
	return make_link(env, self, target, 0);
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_symlink0(JNIEnv *env, jobject self, jstring target)
{
	return make_link(env, self, target, 1);
}

/* Make this file a node of the given WF_ type, device numbers and owner */
JNIEXPORT jint JNICALL Java_netapp_io_waflFile_mknod0(JNIEnv *env, jobject self, jint type,
	jint major, jint minor, jint owner, jint group)
{
	char *p;
	mode_t m;
	int r;

	switch (type) {
	case 1: m = S_IFREG; break;
	case 3: m = S_IFBLK; break;
	case 4: m = S_IFCHR; break;
	case 6: m = S_IFSOCK; break;
	case 7: m = S_IFIFO; break;
	default: return 22;
	}
	if ((p = file_path(env, self)) == NULL)
		return 22;
	if (mknod(p, m | 0666, makedev(major, minor)) != 0 || lchown(p, owner, group) != 0)
		r = fail();
	else
		r = 0;
	free(p);
	return r;
}

JNIEXPORT jstring JNICALL Java_netapp_io_waflFile_readlink0(JNIEnv *env, jobject self)
{
	char *p = file_path(env, self);
	char b[4096];
	ssize_t n = -1;

	if (p != NULL)
		n = readlink(p, b, sizeof b - 1);
	free(p);
	if (n < 0)
		return NULL;
	b[n] = 0;
	return (*env)->NewStringUTF(env, b);
}

/* Set the access (which 0) or modification (which 1) time, in milliseconds */
static jint set_time(JNIEnv *env, jobject self, jlong ms, int which)
{
	char *p = file_path(env, self);
	struct timespec ts[2];
	int r;

	if (p == NULL)
		return 22;
	ts[0].tv_nsec = ts[1].tv_nsec = UTIME_OMIT;
	ts[which].tv_sec = ms / 1000;
	ts[which].tv_nsec = (ms % 1000) * 1000000;
	r = utimensat(AT_FDCWD, p, ts, follows(env, self) ? 0 : AT_SYMLINK_NOFOLLOW) ? fail() : 0;
	free(p);
	return r;
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_setModTime0(JNIEnv *env, jobject self, jlong t)
{
	return set_time(env, self, t, 1);
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_setAccTime0(JNIEnv *env, jobject self, jlong t)
{
	return set_time(env, self, t, 0);
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_setInodeTime0(JNIEnv *env, jobject self, jlong t)
{
	return ENOTIMPL;
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_setCreateTime0(JNIEnv *env, jobject self, jlong t)
{
	return ENOTIMPL;
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_setDosBits0(JNIEnv *env, jobject self, jint bits)
{
	return ENOTIMPL;
}

JNIEXPORT jstring JNICALL Java_netapp_io_waflFile_get8_13Name0(JNIEnv *env, jobject self)
{
	return NULL;
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_set8_13Name0(JNIEnv *env, jobject self, jstring n)
{
	return ENOTIMPL;
}

JNIEXPORT jbyteArray JNICALL Java_netapp_io_waflFile_getACL0(JNIEnv *env, jobject self)
{
	return NULL;
}

JNIEXPORT jint JNICALL Java_netapp_io_waflFile_setACL0(JNIEnv *env, jobject self, jbyteArray acl)
{
	return ENOTIMPL;
}

/* ---- volumes and snapshots: folders ---- */

static char *vol_path(JNIEnv *env, jobject vol)
{
	jclass c = (*env)->FindClass(env, "netapp/io/Volume");

	if (vol == NULL)
		return NULL;
	return jstr(env, (jstring) (*env)->GetObjectField(env, vol,
		(*env)->GetFieldID(env, c, "vol_name", "Ljava/lang/String;")));
}

/* <volume>/.snapshot, or <volume>/.snapshot/<name> */
static char *snap_path(const char *vol, const char *name)
{
	char *p;

	if (asprintf(&p, "%s/.snapshot%s%s", vol, name ? "/" : "", name ? name : "") < 0)
		return NULL;
	return p;
}

static int rm_one(const char *p, const struct stat *sb, int flag, struct FTW *ftw)
{
	return remove(p);
}

static int remove_tree(const char *p)
{
	return nftw(p, rm_one, 16, FTW_DEPTH | FTW_PHYS) ? fail() : 0;
}

static int make_volume(JNIEnv *env, jobject self)
{
	char *v = vol_path(env, self), *s = NULL;
	int r = 22;

	if (v != NULL && (s = snap_path(v, NULL)) != NULL)
		r = (mkdir(v, 0755) || mkdir(s, 0755)) ? fail() : 0;
	free(v);
	free(s);
	return r;
}

JNIEXPORT jint JNICALL Java_netapp_io_Volume_create0(JNIEnv *env, jobject self, jint raid, jobjectArray disks)
{
	return make_volume(env, self);
}

JNIEXPORT jint JNICALL Java_netapp_io_Volume_create1(JNIEnv *env, jobject self, jint raid, jint n, jint parity)
{
	return make_volume(env, self);
}

/* Disks added to a folder change nothing: the volume must be there */
static int volume_there(JNIEnv *env, jobject self)
{
	char *v = vol_path(env, self);
	struct stat st;
	int r = 22;

	if (v != NULL)
		r = stat(v, &st) ? fail() : S_ISDIR(st.st_mode) ? 0 : 20;
	free(v);
	return r;
}

JNIEXPORT jint JNICALL Java_netapp_io_Volume_add0(JNIEnv *env, jobject self, jobjectArray disks)
{
	return volume_there(env, self);
}

JNIEXPORT jint JNICALL Java_netapp_io_Volume_add1(JNIEnv *env, jobject self, jint n, jint parity)
{
	return volume_there(env, self);
}

/* Destroying a volume removes its folder and all in it (never the root) */
JNIEXPORT jint JNICALL Java_netapp_io_Volume_destroy0(JNIEnv *env, jobject self)
{
	char *v = vol_path(env, self), *r;
	int e = 22;

	if (v != NULL) {
		r = realpath(v, NULL);
		e = r == NULL ? fail() : strcmp(r, "/") == 0 ? 16 : remove_tree(r);
		free(r);
	}
	free(v);
	return e;
}

static int by_name(const void *a, const void *b)
{
	return strcmp(*(char * const *) a, *(char * const *) b);
}

/* Names of the snapshots in <volume>/.snapshot, sorted; null if none can be read */
JNIEXPORT jobjectArray JNICALL Java_netapp_io_Volume_getsnaps0(JNIEnv *env, jobject self)
{
	char *v = vol_path(env, self), *s = v ? snap_path(v, NULL) : NULL;
	DIR *d = s ? opendir(s) : NULL;
	struct dirent *e;
	char **names = NULL;
	int n = 0, i;
	jobjectArray a = NULL;

	free(v);
	free(s);
	if (d == NULL)
		return NULL;
	while ((e = readdir(d)) != NULL) {
		if (e->d_name[0] == '.')
			continue;
		names = realloc(names, (n + 1) * sizeof *names);
		names[n++] = strdup(e->d_name);
	}
	closedir(d);
	if (n > 0)
		qsort(names, n, sizeof *names, by_name);
	a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (i = 0; i < n; i++) {
		if (a != NULL)
			(*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, names[i]));
		free(names[i]);
	}
	free(names);
	return a;
}

static char *snapshot_of(JNIEnv *env, jobject self, const char *name)
{
	jclass c = (*env)->FindClass(env, "netapp/io/SnapShot");
	char *v = vol_path(env, (*env)->GetObjectField(env, self,
		(*env)->GetFieldID(env, c, "vol", "Lnetapp/io/Volume;")));
	char *own = NULL, *p = NULL;

	if (name == NULL)
		name = own = jstr(env, (jstring) (*env)->GetObjectField(env, self,
			(*env)->GetFieldID(env, c, "snapname", "Ljava/lang/String;")));
	if (v != NULL && name != NULL)
		p = snap_path(v, name);
	free(v);
	free(own);
	return p;
}

/* Copy the tree at src (without its .snapshot) to dst, keeping owner, mode, times */
static int copy_tree(const char *src, const char *dst, int top)
{
	struct stat st;
	struct timespec ts[2];
	int r = 0;

	if (lstat(src, &st) != 0)
		return -1;
	if (S_ISDIR(st.st_mode)) {
		DIR *d;
		struct dirent *e;

		if (mkdir(dst, 0700) != 0 || (d = opendir(src)) == NULL)
			return -1;
		while (r == 0 && (e = readdir(d)) != NULL) {
			char *s, *t;

			if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..") ||
			    (top && !strcmp(e->d_name, ".snapshot")))
				continue;
			if (asprintf(&s, "%s/%s", src, e->d_name) < 0)
				return -1;
			if (asprintf(&t, "%s/%s", dst, e->d_name) < 0) {
				free(s);
				return -1;
			}
			r = copy_tree(s, t, 0);
			free(s);
			free(t);
		}
		closedir(d);
	} else if (S_ISREG(st.st_mode)) {
		char b[8192];
		ssize_t n;
		int in = open(src, O_RDONLY), out;

		if (in < 0)
			return -1;
		if ((out = open(dst, O_WRONLY | O_CREAT | O_EXCL, 0600)) < 0) {
			close(in);
			return -1;
		}
		while ((n = read(in, b, sizeof b)) > 0)
			if (write(out, b, n) != n) {
				n = -1;
				break;
			}
		close(in);
		if (close(out) != 0 || n < 0)
			return -1;
	} else if (S_ISLNK(st.st_mode)) {
		char b[4096];
		ssize_t n = readlink(src, b, sizeof b - 1);

		if (n < 0)
			return -1;
		b[n] = 0;
		return (symlink(b, dst) || lchown(dst, st.st_uid, st.st_gid)) ? -1 : 0;
	} else if (mknod(dst, st.st_mode, st.st_rdev) != 0) {
		return -1;
	}
	if (r != 0 || lchown(dst, st.st_uid, st.st_gid) || chmod(dst, st.st_mode & 07777))
		return -1;
	ts[0] = st.st_atim;
	ts[1] = st.st_mtim;
	return utimensat(AT_FDCWD, dst, ts, 0);
}

/* A snapshot: the volume's tree as it is now, in <volume>/.snapshot/<name> */
JNIEXPORT jint JNICALL Java_netapp_io_SnapShot_create0(JNIEnv *env, jobject self)
{
	jclass c = (*env)->FindClass(env, "netapp/io/SnapShot");
	char *v = vol_path(env, (*env)->GetObjectField(env, self,
		(*env)->GetFieldID(env, c, "vol", "Lnetapp/io/Volume;")));
	char *s = v ? snap_path(v, NULL) : NULL, *p = snapshot_of(env, self, NULL);
	int r = 22;

	if (v != NULL && s != NULL && p != NULL) {
		if (mkdir(s, 0755) != 0 && errno != EEXIST)
			r = fail();
		else if (access(p, F_OK) == 0)
			r = werr(EEXIST);
		else if (copy_tree(v, p, 1) != 0) {
			r = fail();
			remove_tree(p);
		} else
			r = 0;
	}
	free(v);
	free(s);
	free(p);
	return r;
}

JNIEXPORT jint JNICALL Java_netapp_io_SnapShot_delete0(JNIEnv *env, jobject self)
{
	char *p = snapshot_of(env, self, NULL);
	struct stat st;
	int r = 22;

	if (p != NULL)
		r = lstat(p, &st) ? fail() : remove_tree(p);
	free(p);
	return r;
}

JNIEXPORT jint JNICALL Java_netapp_io_SnapShot_rename0(JNIEnv *env, jobject self, jstring newname)
{
	char *n = jstr(env, newname);
	char *p = snapshot_of(env, self, NULL), *q = n ? snapshot_of(env, self, n) : NULL;
	int r = 22;

	if (p != NULL && q != NULL && strchr(n, '/') == NULL)
		r = renameat2(AT_FDCWD, p, AT_FDCWD, q, RENAME_NOREPLACE) ? fail() : 0;
	free(n);
	free(p);
	free(q);
	return r;
}

/*
 * The volume's snapshot reserve, kept in <volume>/.snapshot/.reserve
 * (20 percent until set): set pc, answer the previous one, -1 on failure.
 */
JNIEXPORT jint JNICALL Java_netapp_io_SnapShot_reserve0(JNIEnv *env, jobject self, jint pc)
{
	char *p = snapshot_of(env, self, ".reserve");
	int old = 20;
	FILE *f;

	if (p == NULL)
		return -1;
	if ((f = fopen(p, "r")) != NULL) {
		if (fscanf(f, "%d", &old) != 1)
			old = 20;
		fclose(f);
	}
	f = fopen(p, "w");
	free(p);
	if (f == NULL)
		return -1;
	fprintf(f, "%d\n", pc);
	return fclose(f) ? -1 : old;
}

/* ---- netapp.servlet.NetappRunner ---- */

/* The file a path of this virtual server stands for: root and path joined */
JNIEXPORT jstring JNICALL Java_netapp_servlet_NetappRunner_getRealPath0(JNIEnv *env, jobject self,
	jstring vroot, jstring path)
{
	char *r = jstr(env, vroot), *p = jstr(env, path), *j = NULL;
	size_t n = r ? strlen(r) : 0;
	jstring s = NULL;

	while (n > 0 && r[n - 1] == '/')
		n--;
	if (asprintf(&j, "%.*s%s%s", (int) n, r ? r : "", (p && p[0] == '/') ? "" : "/", p ? p : "") >= 0) {
		s = (*env)->NewStringUTF(env, j);
		free(j);
	}
	free(r);
	free(p);
	return s;
}

static jobject get_obj(JNIEnv *env, jobject o, jclass c, const char *name)
{
	return (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, name, "Ljava/lang/String;"));
}

/* One line of the HTTP access log, in the common log format, to System.err */
JNIEXPORT void JNICALL Java_netapp_servlet_NetappRunner_accessLog(JNIEnv *env, jobject self, jint code)
{
	jclass c = (*env)->GetObjectClass(env, self);
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	unsigned a = (unsigned) (*env)->GetIntField(env, self, (*env)->GetFieldID(env, c, "client", "I"));
	char *m = jstr(env, get_obj(env, self, c, "method"));
	char *u = jstr(env, get_obj(env, self, c, "uri"));
	char *p = jstr(env, get_obj(env, self, c, "protocol"));
	char when[64], *line;
	time_t now = time(NULL);
	struct tm tm;
	jobject err;

	strftime(when, sizeof when, "%d/%b/%Y:%H:%M:%S %z", localtime_r(&now, &tm));
	if (asprintf(&line, "%u.%u.%u.%u - - [%s] \"%s %s %s\" %d -", a >> 24, (a >> 16) & 255,
	    (a >> 8) & 255, a & 255, when, m ? m : "-", u ? u : "-", p ? p : "", (int) code) >= 0) {
		err = (*env)->GetStaticObjectField(env, sys,
			(*env)->GetStaticFieldID(env, sys, "err", "Ljava/io/PrintStream;"));
		if (err != NULL)
			(*env)->CallVoidMethod(env, err, (*env)->GetMethodID(env,
				(*env)->GetObjectClass(env, err), "println", "(Ljava/lang/String;)V"),
				(*env)->NewStringUTF(env, line));
		free(line);
	}
	free(m);
	free(u);
	free(p);
}

/* ---- netapp.util.ONTAP ---- */

JNIEXPORT void JNICALL Java_netapp_util_ONTAP_setCwd(JNIEnv *env, jclass cls, jstring dir)
{
	char *d = jstr(env, dir);

	if (d != NULL && chdir(d) != 0)
		perror(d);
	free(d);
}

/* A zip or jar file added to the system class loader's search; 0 or a JVMTI error */
JNIEXPORT jint JNICALL Java_netapp_util_ONTAP_addClassPath0(JNIEnv *env, jclass cls, jstring zip)
{
	char *z = jstr(env, zip);
	jint r = JVMTI_ERROR_NULL_POINTER;

	if (z != NULL && jvmti != NULL)
		r = (*jvmti)->AddToSystemClassLoaderSearch(jvmti, z);
	free(z);
	return r;
}
