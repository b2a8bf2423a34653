package com.torsaza.unumd;

/**
 * UMD文件头
 * <ul>
 * <li>4字节标志 {@code flag}</li>
 * <li>1字节首字符</li>
 * <li>两个保留的2字节字段</li>
 * <li>1字节文档类型 (1为text文件，2为漫画文件)</li>
 * <li>2字节随机种子</li>
 * </ul>
 * 
 */
class UmdHeader {

    public int flag = 0;
    public byte firstChar = 0;
    public short noused = 0;
    public short noused1 = 0;
    public byte type = 0;
    public short pkgSeed = 0;

    public UmdHeader() {
        flag = 0;
        firstChar = 0;
        noused = 0;
        noused1 = 0;
        type = 0;
        pkgSeed = 0;
    }

    public boolean read(IRandomAccessFile file) {
        // A short or unopened file reads null, which fails the unboxing: the header is not read.
        try {
            this.flag = file.readInt();
            this.firstChar = file.readByte();
            this.noused = file.readShort();
            this.noused1 = file.readShort();
            this.type = file.readByte();
            this.pkgSeed = file.readShort();
        } catch (NullPointerException e) {
            return false;
        }
        return true;
    }

    public boolean isValidUmdFormat() {
        // The literal is a negative int, matching bytes 89 9B 9A DE read little-endian by readInt.
        return flag == 0xde9a9b89;
    }

    public boolean isTextDoc() {
        return type == 0x01;
    }

    public boolean isPicDoc() {
        return type == 0x2;
    }
}
