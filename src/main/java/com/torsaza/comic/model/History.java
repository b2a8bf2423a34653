/*
 * A reading-progress record saved through Item's XML form, holding a title, a folder, a page
 * index, picture names and a Location.
 */
package com.torsaza.comic.model;

import com.torsaza.algrithms.Location;

import java.io.Serializable;

public class History extends Item implements Serializable {
    private static final long serialVersionUID = 4432999843475661514L;

    public History() {
    }

    public String title = "";
    public String img = "";
    public String folderPath = "";
    public int readIndex = 0;
    public String picName = "";
    public String coverName = "";

    public Location loc;
    public int totalNums = 1; //pdf


    /**
     * Hashing and equality look only at folderPath, so two records for the same folder are equal
     * even when readIndex or title differ. A null folderPath hashes to 0 and equals only another
     * null folderPath.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((folderPath == null) ? 0 : folderPath.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        History other = (History) obj;
        if (folderPath == null) {
            if (other.folderPath != null)
                return false;
        } else if (!folderPath.equals(other.folderPath))
            return false;
        return true;
    }

}
