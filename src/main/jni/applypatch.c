/*
 * libapplypatch: DownloadComponentService.upgradeByPatch(oldPath, newPath, patchPath, delPath, signature, mode)
 * applies a bsdiff patch (BSDIFF40: header, then bzip2 control, diff and extra blocks) to oldPath and
 * writes newPath. A non-empty signature is the md5 (hex) the new file must have; nothing is written when
 * it differs. mode > 0 is the new file's permission bits. delPath, when given, is removed after success.
 */
#include <jni.h>
#include <bzlib.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <stdint.h>
#include <sys/stat.h>
#include <unistd.h>

/* ---- md5 (RFC 1321) ---- */
typedef struct {
	uint32_t state[4];
	uint64_t count;
	unsigned char buffer[64];
} md5_ctx;

#define F(x, y, z) (((x) & (y)) | (~(x) & (z)))
#define G(x, y, z) (((x) & (z)) | ((y) & ~(z)))
#define H(x, y, z) ((x) ^ (y) ^ (z))
#define I(x, y, z) ((y) ^ ((x) | ~(z)))
#define ROTL(x, n) (((x) << (n)) | ((x) >> (32 - (n))))

static const uint32_t md5_t[64] = {
	0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
	0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
	0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
	0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
	0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
	0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
	0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
	0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
};
static const int md5_s[64] = {
	7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
	5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
	4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
	6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21
};

static void md5_block(md5_ctx *ctx, const unsigned char *p) {
	uint32_t x[16], a = ctx->state[0], b = ctx->state[1], c = ctx->state[2], d = ctx->state[3], t;
	int i, g;
	for (i = 0; i < 16; i++) {
		x[i] = p[i * 4] | (p[i * 4 + 1] << 8) | (p[i * 4 + 2] << 16) | ((uint32_t) p[i * 4 + 3] << 24);
	}
	for (i = 0; i < 64; i++) {
		uint32_t f;
		if (i < 16) { f = F(b, c, d); g = i; }
		else if (i < 32) { f = G(b, c, d); g = (5 * i + 1) % 16; }
		else if (i < 48) { f = H(b, c, d); g = (3 * i + 5) % 16; }
		else { f = I(b, c, d); g = (7 * i) % 16; }
		t = d; d = c; c = b;
		b = b + ROTL(a + f + md5_t[i] + x[g], md5_s[i]);
		a = t;
	}
	ctx->state[0] += a; ctx->state[1] += b; ctx->state[2] += c; ctx->state[3] += d;
}

static void md5_hex(const unsigned char *data, size_t len, char out[33]) {
	md5_ctx ctx = { { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 }, 0, { 0 } };
	unsigned char tail[128];
	size_t i, rest, n;
	for (i = 0; i + 64 <= len; i += 64) {
		md5_block(&ctx, data + i);
	}
	rest = len - i;
	memset(tail, 0, sizeof(tail));
	memcpy(tail, data + i, rest);
	tail[rest] = 0x80;
	n = rest < 56 ? 64 : 128;
	ctx.count = (uint64_t) len * 8;
	for (i = 0; i < 8; i++) {
		tail[n - 8 + i] = (unsigned char) (ctx.count >> (8 * i));
	}
	md5_block(&ctx, tail);
	if (n == 128) {
		md5_block(&ctx, tail + 64);
	}
	for (i = 0; i < 16; i++) {
		sprintf(out + i * 2, "%02x", (ctx.state[i / 4] >> ((i % 4) * 8)) & 0xff);
	}
	out[32] = 0;
}

/* ---- bzip2 block reader over memory ---- */
typedef struct {
	bz_stream s;
	int end;
} bz_reader;

static int bz_open(bz_reader *r, unsigned char *buf, int64_t len) {
	memset(r, 0, sizeof(*r));
	if (BZ2_bzDecompressInit(&r->s, 0, 0) != BZ_OK) {
		return -1;
	}
	r->s.next_in = (char *) buf;
	r->s.avail_in = (unsigned int) len;
	return 0;
}

static int bz_read(bz_reader *r, unsigned char *out, int64_t n) {
	r->s.next_out = (char *) out;
	r->s.avail_out = (unsigned int) n;
	while (r->s.avail_out > 0) {
		unsigned int before = r->s.avail_out;
		int ret;
		if (r->end) {
			return -1;
		}
		ret = BZ2_bzDecompress(&r->s);
		if (ret == BZ_STREAM_END) {
			r->end = 1;
		} else if (ret != BZ_OK || (r->s.avail_in == 0 && r->s.avail_out == before)) {
			return -1;
		}
	}
	return 0;
}

static int64_t offtin(const unsigned char *buf) {
	int64_t y = buf[7] & 0x7F;
	int i;
	for (i = 6; i >= 0; i--) {
		y = y * 256 + buf[i];
	}
	return (buf[7] & 0x80) ? -y : y;
}

static unsigned char *read_file(const char *path, int64_t *size) {
	FILE *f = fopen(path, "rb");
	unsigned char *buf;
	long len;
	if (f == NULL) {
		return NULL;
	}
	fseek(f, 0, SEEK_END);
	len = ftell(f);
	fseek(f, 0, SEEK_SET);
	buf = malloc(len + 1);
	if (buf == NULL || (long) fread(buf, 1, len, f) != len) {
		free(buf);
		fclose(f);
		return NULL;
	}
	fclose(f);
	*size = len;
	return buf;
}

static int apply_patch(const char *oldPath, const char *newPath, const char *patchPath, const char *signature, int mode) {
	int64_t oldsize = 0, patchsize = 0, newsize, ctrllen, difflen, oldpos = 0, newpos = 0, ctrl[3], i;
	unsigned char *old = NULL, *patch = NULL, *new = NULL, buf[8];
	bz_reader cr, dr, er;
	int ok = 0, j;
	FILE *f;

	patch = read_file(patchPath, &patchsize);
	old = read_file(oldPath, &oldsize);
	if (patch == NULL || old == NULL || patchsize < 32 || memcmp(patch, "BSDIFF40", 8) != 0) {
		goto out;
	}
	ctrllen = offtin(patch + 8);
	difflen = offtin(patch + 16);
	newsize = offtin(patch + 24);
	if (ctrllen < 0 || difflen < 0 || newsize < 0 || 32 + ctrllen + difflen > patchsize) {
		goto out;
	}
	new = malloc(newsize + 1);
	if (new == NULL) {
		goto out;
	}
	bz_open(&cr, patch + 32, ctrllen);
	bz_open(&dr, patch + 32 + ctrllen, difflen);
	bz_open(&er, patch + 32 + ctrllen + difflen, patchsize - 32 - ctrllen - difflen);
	while (newpos < newsize) {
		for (j = 0; j < 3; j++) {
			if (bz_read(&cr, buf, 8) != 0) {
				goto done;
			}
			ctrl[j] = offtin(buf);
		}
		if (ctrl[0] < 0 || ctrl[1] < 0 || newpos + ctrl[0] > newsize) {
			goto done;
		}
		/* diff bytes are added to the old bytes at the same position */
		if (ctrl[0] > 0 && bz_read(&dr, new + newpos, ctrl[0]) != 0) {
			goto done;
		}
		for (i = 0; i < ctrl[0]; i++) {
			if (oldpos + i >= 0 && oldpos + i < oldsize) {
				new[newpos + i] += old[oldpos + i];
			}
		}
		newpos += ctrl[0];
		oldpos += ctrl[0];
		if (newpos + ctrl[1] > newsize) {
			goto done;
		}
		/* extra bytes are copied as they are */
		if (ctrl[1] > 0 && bz_read(&er, new + newpos, ctrl[1]) != 0) {
			goto done;
		}
		newpos += ctrl[1];
		oldpos += ctrl[2];
	}
	if (signature != NULL && signature[0] != 0) {
		char md5[33];
		md5_hex(new, (size_t) newsize, md5);
		if (strcasecmp(md5, signature) != 0) {
			goto done;
		}
	}
	f = fopen(newPath, "wb");
	if (f != NULL) {
		ok = fwrite(new, 1, newsize, f) == (size_t) newsize;
		ok = fclose(f) == 0 && ok;
		if (ok && mode > 0) {
			chmod(newPath, mode);
		}
	}
done:
	BZ2_bzDecompressEnd(&cr.s);
	BZ2_bzDecompressEnd(&dr.s);
	BZ2_bzDecompressEnd(&er.s);
out:
	free(old);
	free(patch);
	free(new);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_galtenor_kxqp_DownloadComponentService_upgradeByPatch(JNIEnv *env, jobject thiz,
		jstring oldPath, jstring newPath, jstring patchPath, jstring delPath, jstring signature, jint mode) {
	const char *o, *n, *p, *d = NULL, *s = NULL;
	int ok;
	if (oldPath == NULL || newPath == NULL || patchPath == NULL) {
		return JNI_FALSE;
	}
	o = (*env)->GetStringUTFChars(env, oldPath, NULL);
	n = (*env)->GetStringUTFChars(env, newPath, NULL);
	p = (*env)->GetStringUTFChars(env, patchPath, NULL);
	if (delPath != NULL) {
		d = (*env)->GetStringUTFChars(env, delPath, NULL);
	}
	if (signature != NULL) {
		s = (*env)->GetStringUTFChars(env, signature, NULL);
	}
	ok = apply_patch(o, n, p, s, mode);
	if (ok && d != NULL && d[0] != 0) {
		unlink(d);
	}
	(*env)->ReleaseStringUTFChars(env, oldPath, o);
	(*env)->ReleaseStringUTFChars(env, newPath, n);
	(*env)->ReleaseStringUTFChars(env, patchPath, p);
	if (d != NULL) {
		(*env)->ReleaseStringUTFChars(env, delPath, d);
	}
	if (s != NULL) {
		(*env)->ReleaseStringUTFChars(env, signature, s);
	}
	return ok ? JNI_TRUE : JNI_FALSE;
}
