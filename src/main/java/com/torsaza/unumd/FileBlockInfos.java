/*
 * Wraps a mutable list of block records that starts out empty.
 */
package com.torsaza.unumd;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 文件块集合
 * </p>
 */
class FileBlockInfos {

    public List<FileBlockInfo> blocks;

    public FileBlockInfos() {
        blocks = new ArrayList<>();
    }

}
