/*
 * JNI side of com.torsaza.unzip.UnZipService, reading zip and cbz files with minizip. One archive
 * is open at a time. Entries come in archive order and their index counts every entry.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <minizip/unzip.h>

static unzFile archive = NULL;

JNIEXPORT jboolean JNICALL Java_com_torsaza_unzip_UnZipService_nativeOpenArchive(JNIEnv *env, jobject self, jstring name)
{
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	if (archive != NULL)
		unzClose(archive);
	archive = unzOpen64(path);
	(*env)->ReleaseStringUTFChars(env, name, path);
	return archive != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL Java_com_torsaza_unzip_UnZipService_nativeGetEntries(JNIEnv *env, jobject self)
{
	unz_global_info64 info;
	if (archive == NULL || unzGetGlobalInfo64(archive, &info) != UNZ_OK)
		return NULL;
	jclass cls = (*env)->FindClass(env, "com/torsaza/unzip/ZipInnerFile");
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BIJI)V");
	jobjectArray result = (*env)->NewObjectArray(env, (jsize) info.number_entry, cls, NULL);
	char name[4096];
	int index = 0;
	for (int rc = unzGoToFirstFile(archive); rc == UNZ_OK && index < (int) info.number_entry; rc = unzGoToNextFile(archive)) {
		unz_file_info64 fi;
		if (unzGetCurrentFileInfo64(archive, &fi, name, sizeof(name), NULL, 0, NULL, 0) != UNZ_OK)
			break;
		jsize len = (jsize) strlen(name);
		jbyteArray bytes = (*env)->NewByteArray(env, len);
		(*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) name);
		jobject entry = (*env)->NewObject(env, cls, ctor, bytes, index, (jlong) fi.crc, (jint) fi.uncompressed_size);
		(*env)->SetObjectArrayElement(env, result, index, entry);
		(*env)->DeleteLocalRef(env, entry);
		(*env)->DeleteLocalRef(env, bytes);
		index++;
	}
	return result;
}

JNIEXPORT jboolean JNICALL Java_com_torsaza_unzip_UnZipService_nativeExtractFile(JNIEnv *env, jobject self, jobject entry, jstring dest)
{
	if (archive == NULL || entry == NULL)
		return JNI_FALSE;
	jclass cls = (*env)->GetObjectClass(env, entry);
	int index = (*env)->GetIntField(env, entry, (*env)->GetFieldID(env, cls, "index", "I"));
	int rc = unzGoToFirstFile(archive);
	for (int i = 0; rc == UNZ_OK && i < index; i++)
		rc = unzGoToNextFile(archive);
	if (rc != UNZ_OK || unzOpenCurrentFile(archive) != UNZ_OK)
		return JNI_FALSE;
	const char *path = (*env)->GetStringUTFChars(env, dest, NULL);
	FILE *out = fopen(path, "wb");
	(*env)->ReleaseStringUTFChars(env, dest, path);
	int ok = out != NULL;
	char buf[16384];
	int n = 0;
	while (ok && (n = unzReadCurrentFile(archive, buf, sizeof(buf))) > 0)
		ok = fwrite(buf, 1, n, out) == (size_t) n;
	if (n < 0)
		ok = 0;
	if (unzCloseCurrentFile(archive) != UNZ_OK)
		ok = 0;
	if (out != NULL)
		ok = (fclose(out) == 0) && ok;
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_torsaza_unzip_UnZipService_nativeCloseArchive(JNIEnv *env, jobject self)
{
	if (archive != NULL)
		unzClose(archive);
	archive = NULL;
}
