/*
 * Collects what is parsed from one UMD file: metadata strings, the cover's offset, length and
 * bytes, the total text length, chapter bookmarks and the compressed block list. The lists start
 * empty, and the strings and cover bytes start null.
 */
package com.torsaza.unumd;

import java.util.ArrayList;
import java.util.List;

public class UmdFileInfo {
     public String title;
     public String author;
     public String vendor;
     public String publisher;
     public String gender;
     public String year;
     public String mouth;
     public String day;
     public int coverPos = 0;
     public int coverLength = 0;
     public int txtLength = 0;
     public byte[] cover;
     public List<BookmarkWithContent> chapters;
     public FileBlockInfos zipSegs;

     public UmdFileInfo() {
          coverPos = 0;
          coverLength = 0;
          txtLength = 0;
          chapters = new ArrayList<>();
          zipSegs = new FileBlockInfos();
     }
}
