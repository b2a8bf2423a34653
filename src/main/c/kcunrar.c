/*
 * JNI side of com.torsaza.unrar.UnRarService, reading rar and cbr files with libarchive. One
 * archive is open at a time; libarchive reads as a stream, so each extraction reads the archive
 * again up to the wanted entry. Entries come in archive order and their index counts every entry.
 */
#include <jni.h>
#include <locale.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <archive.h>
#include <archive_entry.h>

static char *archive_path = NULL;

/* Names are read as UTF-8 whatever the process locale is. */
static locale_t utf8_locale(void)
{
	static locale_t loc = (locale_t) 0;
	if (loc == (locale_t) 0)
		loc = newlocale(LC_CTYPE_MASK, "C.UTF-8", (locale_t) 0);
	return loc;
}

static struct archive *open_rar(void)
{
	struct archive *a = archive_read_new();
	archive_read_support_format_rar(a);
	archive_read_support_format_rar5(a);
	if (archive_read_open_filename(a, archive_path, 16384) != ARCHIVE_OK) {
		archive_read_free(a);
		return NULL;
	}
	return a;
}

JNIEXPORT jboolean JNICALL Java_com_torsaza_unrar_UnRarService_nativeOpenArchive(JNIEnv *env, jobject self, jstring name)
{
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	free(archive_path);
	archive_path = strdup(path);
	(*env)->ReleaseStringUTFChars(env, name, path);
	struct archive *a = open_rar();
	if (a == NULL) {
		free(archive_path);
		archive_path = NULL;
		return JNI_FALSE;
	}
	archive_read_free(a);
	return JNI_TRUE;
}

JNIEXPORT jobjectArray JNICALL Java_com_torsaza_unrar_UnRarService_nativeGetEntries(JNIEnv *env, jobject self)
{
	if (archive_path == NULL)
		return NULL;
	locale_t old = uselocale(utf8_locale());
	struct archive *a = open_rar();
	jclass cls = (*env)->FindClass(env, "com/torsaza/unrar/RarInnerFile");
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;IJI)V");
	int count = 0, capacity = 64;
	jobject *entries = malloc(capacity * sizeof(jobject));
	struct archive_entry *entry;
	/* libarchive does not give the stored CRC, and nothing reads it, so it is left 0 rather than
	 * worked out by unpacking every entry while listing. */
	while (a != NULL && archive_read_next_header(a, &entry) == ARCHIVE_OK) {
		const char *name = archive_entry_pathname(entry);
		jstring jname = (*env)->NewStringUTF(env, name != NULL ? name : "");
		if (count == capacity)
			entries = realloc(entries, (capacity *= 2) * sizeof(jobject));
		entries[count] = (*env)->NewObject(env, cls, ctor, jname, count, (jlong) 0, (jint) archive_entry_size(entry));
		(*env)->DeleteLocalRef(env, jname);
		count++;
	}
	if (a != NULL)
		archive_read_free(a);
	uselocale(old);
	jobjectArray result = (*env)->NewObjectArray(env, count, cls, NULL);
	for (int i = 0; i < count; i++) {
		(*env)->SetObjectArrayElement(env, result, i, entries[i]);
		(*env)->DeleteLocalRef(env, entries[i]);
	}
	free(entries);
	return result;
}

JNIEXPORT jboolean JNICALL Java_com_torsaza_unrar_UnRarService_nativeExtractFile(JNIEnv *env, jobject self, jobject jentry, jstring dest)
{
	if (archive_path == NULL || jentry == NULL)
		return JNI_FALSE;
	jclass cls = (*env)->GetObjectClass(env, jentry);
	int index = (*env)->GetIntField(env, jentry, (*env)->GetFieldID(env, cls, "index", "I"));
	struct archive *a = open_rar();
	if (a == NULL)
		return JNI_FALSE;
	struct archive_entry *entry;
	int ok = 0;
	for (int i = 0; archive_read_next_header(a, &entry) == ARCHIVE_OK; i++) {
		if (i < index)
			continue;
		const char *path = (*env)->GetStringUTFChars(env, dest, NULL);
		FILE *out = fopen(path, "wb");
		(*env)->ReleaseStringUTFChars(env, dest, path);
		if (out != NULL) {
			const void *buf;
			size_t size;
			la_int64_t offset;
			int rc;
			ok = 1;
			while ((rc = archive_read_data_block(a, &buf, &size, &offset)) == ARCHIVE_OK)
				ok = ok && fwrite(buf, 1, size, out) == size;
			ok = ok && rc == ARCHIVE_EOF;
			ok = (fclose(out) == 0) && ok;
		}
		break;
	}
	archive_read_free(a);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_torsaza_unrar_UnRarService_nativeCloseArchive(JNIEnv *env, jobject self)
{
	free(archive_path);
	archive_path = NULL;
}
