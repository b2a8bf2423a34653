/*
 * Wraps a path with a cached absolute path and a file-or-folder flag so that entries can be
 * sorted, compared and created on disk. Constructors that take a File or a bare path ask the file
 * system whether the entry is a file. The boolean constructors take the caller's flag without
 * touching the disk. Equality and hashing use only the absolute path. Ordering puts folders before
 * files and then compares paths with the default-locale Collator, so sorted sets list all folders
 * first.
 */
package com.torsaza.comic.model;

import com.torsaza.utils.FileUtils;

import java.io.File;
import java.io.Serializable;
import java.text.Collator;

public class FileInfo implements Serializable, Comparable<FileInfo> {
    private static final long serialVersionUID = -5902440489528716039L;

    public FileInfo(File file) {
        mFile = file;
        if (mFile != null) {
            mAbsolutePath = mFile.getAbsolutePath();
            isFile = mFile.isFile();
        }
    }

    public FileInfo(String path) {
        mFile = new File(path);
        if (mFile != null) {
            mAbsolutePath = mFile.getAbsolutePath();
            isFile = mFile.isFile();
        }
    }

    public FileInfo(String path, boolean _isFile) {
        mAbsolutePath = path;
        isFile = _isFile;
        mFile = new File(path);
    }

    /**
     * originIndex stays -1 when the object is built by any other constructor.
     */
    public FileInfo(String path, boolean _isFile, int index) {
        mAbsolutePath = path;
        isFile = _isFile;
        originIndex = index;
        mFile = new File(path);
    }

    public boolean isCompressed = false;
    public String mAbsolutePath;
    public File mFile = null;
    public int mListTopPos = 0;


    public int getmListTopPos() {
        return mListTopPos;
    }

    public void setmListTopPos(int mListTopY) {
        this.mListTopPos = mListTopY;
    }


    public String getName() {
        String absPath = "";
        if (mFile != null) {
            absPath = mFile.getName();
        } else {
            // Reached only if mFile was later set to null, since every constructor assigns it. The
            // name is cut after the last backslash, or else after the last slash: for example,
            // "a/b/c.jpg" gives "c.jpg".
            int pos = mAbsolutePath.lastIndexOf("\\");  //window平台会有\\作为分隔符
            if (pos == -1) {
                pos = mAbsolutePath.lastIndexOf("/");
            }
            if (pos > -1 && pos < mAbsolutePath.length()) {
                absPath = mAbsolutePath.substring(pos + 1);
            } else {
                absPath = mAbsolutePath;
            }
        }

        return absPath;
    }


    private boolean isFile = false;


    public boolean isFile() {
        return isFile;
    }

    public int originIndex = -1;

    /**
     * Creates the parent folder for a file, or the folder itself for a folder. Success is judged
     * by whether the parent of mFile exists, not the target itself.
     */
    public boolean mkdirs() {
        boolean success = false;
        if (mFile == null) {
            mFile = new File(mAbsolutePath);
        }
        if (mFile != null) {
            FileUtils.createFolders(isFile() ? mFile.getParentFile() : mFile);
            File rootFolder = mFile.getParentFile();
            success = rootFolder.exists();
        }
        return success;
    }

    @Override
    public int compareTo(FileInfo src) {
        // A folder compared with a file gives -1, so folders sort first. Two entries of the same
        // kind compare by full path under Collator.
        int compareValue = isFile == src.isFile ? Collator.getInstance().compare(mAbsolutePath, src.mAbsolutePath) : isFile ? 1 : -1;
        return compareValue;
    }

    public String getAbsolutePath() {
        return mAbsolutePath;
    }

    @Override
    public boolean equals(Object obj) {
        FileInfo fi = (FileInfo) obj;
        return this.mAbsolutePath.equals(fi.mAbsolutePath);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mAbsolutePath.hashCode();
        return result;
    }


}
