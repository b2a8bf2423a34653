/*
 * An archive entry for RAR files that stores its name, index, CRC and size in the inherited
 * ArchiveElement fields.
 */
package com.torsaza.unrar;

import com.torsaza.algrithms.ArchiveElement;

public class RarInnerFile extends ArchiveElement {
    public RarInnerFile(String name, int index, long crc, int size) {
        this.filename = name;
        this.index = index;
        this.crc = crc;
        this.size = size;
    }

}
