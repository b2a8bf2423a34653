/*
 * A sorted set of FileInfo entries that keeps running counts of folders and files as entries are
 * added and removed. FileInfo ordering places every folder before every file. That lets getFolders
 * and getFiles split the set by scanning from the front up to the first file. The counters change
 * only through add, addAll, remove and clear. Duplicates, judged by the set's compareTo ordering,
 * are not counted twice.
 */
package com.torsaza.comic.model;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class FileInfoList extends TreeSet<FileInfo> {


    private static final long serialVersionUID = 2893499400647436446L;

    /**
     * Incremented in add and decremented in remove; getFolderNums does not read this field.
     */
    private int folderNums = 0;
    private int fileNums = 0;

    public FileInfoList() {
    }

    public void setSortMode() {
    }


    /**
     * A case-insensitive suffix test: "Vol1.CBZ" passes as an archive, while "notes.txt" fails
     * both checks.
     */
    public static boolean isSupportFileExt(String filename) {
        return FileInfoList.isSupportImageExt(filename) || FileInfoList.isSupportCompressExt(filename);
    }

    public static boolean isSupportImageExt(String filename) {
        filename = filename.toLowerCase();
        return filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".gif") || filename.endsWith(".png") || filename.endsWith(".bmp");
    }

    public static boolean isSupportCompressExt(String filename) {
        filename = filename.toLowerCase();
        return filename.endsWith(".zip") || filename.endsWith(".rar") || filename.endsWith(".cbz") || filename.endsWith(".cbr") || filename.endsWith(".umd") || filename.endsWith(".pdf");
    }


    public long getFolderNums() {
        // Counts folders after dropping those that lie under the first folder in set order. For
        // example, /a, /a/b and /c give 2. Only descendants of that first folder are removed, not
        // folders nested under others.
        SortedSet<FileInfo> folders = getFolders();
        if (folders == null || folders.size() == 0) {
            return 0;
        }

        // Removal goes through the iterator so the loop stays valid. The set is a fresh copy from
        // getFolders, so this list is left unchanged.
        Iterator<FileInfo> it = folders.iterator();
        FileInfo first = folders.first();
        while (it.hasNext()) {
            FileInfo fileinfo = it.next();
            if (!fileinfo.equals(first)) {
                if (fileinfo.mAbsolutePath.startsWith(first.mAbsolutePath + File.separator)) {
                    it.remove();
                }
            }
        }


        return folders.size();
    }

    /**
     * 没有按增加过滤掉子目录组成路径
     */
    public SortedSet<FileInfo> getFolders() {
        SortedSet<FileInfo> result = new TreeSet<FileInfo>();
        // Stops at the first file, because every folder sorts ahead of every file.
        Iterator<FileInfo> it = this.iterator();
        while (it.hasNext()) {
            FileInfo start = it.next();
            if (start.isFile()) {
                break;
            } else {
                result.add(start);
            }
        }
        return result;
    }


    public FileInfoList getFiles() {
        // Works on a clone so this list keeps its folders. Leading folders are dropped through the
        // iterator until the first file is reached.
        FileInfoList result = (FileInfoList) this.clone();
        Iterator<FileInfo> it = result.iterator();
        while (it.hasNext()) {
            FileInfo start = it.next();
            if (start.isFile()) {
                break;
            } else {
                it.remove();
            }
        }
        return result;
    }

    @Override
    public boolean add(FileInfo object) {
        // contains uses the TreeSet comparison, so an entry that compares equal to one already
        // present is not counted again.
        if (!this.contains(object) && !object.isFile()) {
            folderNums++;
        }

        if (!this.contains(object) && object.isFile()) {
            fileNums++;
        }
        return super.add(object);
    }

    /**
     * Adds one by one, so the counters see every entry (TreeSet's own addAll may bypass add).
     */
    @Override
    public boolean addAll(Collection<? extends FileInfo> entries) {
        boolean changed = false;
        for (FileInfo entry : entries) {
            changed |= add(entry);
        }
        return changed;
    }

    @Override
    public boolean remove(Object object) {
        // A non-FileInfo argument fails the cast with ClassCastException. The counts drop only
        // when the entry is actually present.
        FileInfo fileinfo = (FileInfo) object;
        if (fileinfo != null && this.contains(fileinfo)) {
            if (!fileinfo.isFile()) {
                folderNums--;
            } else {

                fileNums--;
            }
        }

        return super.remove(object);
    }

    public int getFileNums() {
        return fileNums;
    }

    @Override
    public void clear() {
        // The counters are reset along with the contents so they match an empty set.
        folderNums = 0;
        fileNums = 0;
        super.clear();
    }


}
