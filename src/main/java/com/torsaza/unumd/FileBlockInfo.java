/*
 * Records one block's text start and length, plus its offset in the file and its compressed
 * length.
 */
package com.torsaza.unumd;

/**
 * <p>
 * 文件块信息
 * </p>
 */
class FileBlockInfo {

    long txtPosBegin;
    long txtLength;
    long filePos;
    long zipLength;

    public FileBlockInfo() {
        txtPosBegin = 0;
        txtLength = 0;
        filePos = 0;
        zipLength = 0;
    }
}
