/*
 * Extracts entries from a RAR archive through the native kcunrar library, behind the
 * DecompressAccessor interface. Callers open an archive, call openList to fetch and cache the
 * entry list, then extract entries by inner path; getEntry finds nothing until openList has run.
 * getInstance hands out one shared instance, and closeArchive discards it, so the next getInstance
 * builds a new one. A static helper also writes a byte array to a file.
 */
package com.torsaza.unrar;

import com.torsaza.algrithms.ArchiveElement;
import com.torsaza.algrithms.DecompressAccessor;
import com.torsaza.algrithms.Location;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UnRarService extends DecompressAccessor {

    private String mRarFileName;

    /**
     * Cached by openList; null before it runs.
     */
    private RarInnerFile[] innerFiles;

    /**
     * Created lazily by getInstance and reset to null by closeArchive.
     */
    static UnRarService _instance = null;

    public static UnRarService getInstance(){
        if (_instance == null)
            _instance = new UnRarService();
        return _instance;

    }

    static {
        // If the library fails to load, the error is printed and sLoaded stays false; any later
        // call to a native method then throws UnsatisfiedLinkError.
        boolean loaded = false;
        try {
            System.loadLibrary("kcunrar");
            loaded = true;
        } catch (UnsatisfiedLinkError err) {
            err.printStackTrace();
        }
        sLoaded = loaded;
    }

    /**
     * The field has no initializer, so its later declaration does not undo the value set by the
     * static block above.
     */
    private static boolean sLoaded;

    public native boolean nativeOpenArchive(String name);

    public native RarInnerFile[] nativeGetEntries();

    public native boolean nativeExtractFile(RarInnerFile entry,
                                            String dstFileName);

    public native void nativeCloseArchive();

    @Override
    public boolean openArchive(String name) {
        this.mRarFileName = name;
        return nativeOpenArchive(name);
    }

    /**
     * Matches the full inner path ignoring case and returns the first hit; returns null for a null
     * path, for no cached list, or when nothing matches.
     */
    public RarInnerFile getEntry(String innerPath) {
        if (innerPath == null || innerFiles == null || innerFiles.length == 0)
            return null;

        RarInnerFile inf = null;
        for (RarInnerFile f : innerFiles) {
            if (f.filename.equalsIgnoreCase(innerPath)) {
                inf = f;
                break;
            }
        }
        return inf;
    }

    @Override
    public File extractFile(Location loc) {
        RarInnerFile inf = getEntry(loc.innerPath);
        if (inf == null)
            return null;
        String dstFileName = getOuterPath(loc);
        File ret = new File(dstFileName);
        // Missing parent directories are created before native extraction; the result of mkdirs is
        // not checked.
        if (!ret.getParentFile().exists())
            ret.getParentFile().mkdirs();
        return extractFile(inf, dstFileName);
    }

    /**
     * The cast requires a RarInnerFile; a native failure yields null instead of a File.
     */
    public File extractFile(ArchiveElement entry, String dstFileName) {
        boolean extracted = nativeExtractFile((RarInnerFile) entry, dstFileName);
        return extracted ? new File(dstFileName) : null;
    }

    @Override
    public ArchiveElement[] openList() {

        innerFiles = nativeGetEntries();


        return innerFiles;
    }

    @Override
    public void closeArchive() {
        // Clearing the singleton means the next getInstance returns a new object with no cached
        // entry list.
        nativeCloseArchive();
        _instance = null;
    }

    /**
     * Writes all of b to outputFile and creates parent directories first; exceptions are printed,
     * and the File object is returned even when writing failed.
     */
    public static File createFileFromBytes(byte[] b, String outputFile) {
        File ret = null;
        BufferedOutputStream stream = null;
        try {
            ret = new File(outputFile);
            //create output directory if it doesn't exist
            if (!ret.getParentFile().exists()) ret.getParentFile().mkdirs();
            // Closing the buffered wrapper in the finally block also closes this stream.
            FileOutputStream fstream = new FileOutputStream(ret);
            stream = new BufferedOutputStream(fstream);
            stream.write(b, 0, b.length);
            stream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }
}
