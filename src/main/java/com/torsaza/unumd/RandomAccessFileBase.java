/*
 * Holds the shared state of random-access readers: length, current position and path, which close
 * resets together. By default a reader counts as open only while its length is positive. seek only
 * moves the position within that length.
 */
package com.torsaza.unumd;

public abstract class  RandomAccessFileBase implements IRandomAccessFile{
   protected long fileLength;
   protected long fileCurPos;
   protected String filePath;
	

   protected RandomAccessFileBase() {
	   this( 0, null);
	}
   protected RandomAccessFileBase(long fileLength, String filePath) {
	   this.fileLength = fileLength;
	   fileCurPos = 0;
	   this.filePath = filePath;
    }

   @Override
	protected void finalize() throws Throwable {
		   // close is virtual, so a subclass's close, with its handle cleanup, runs here.
		   close();
		   super.finalize();
	}

   public boolean close() {
	   fileCurPos = 0;
	   fileLength = 0;
	   filePath = null;
		return true;
	}
	
   @Override
   public long getCurPos() {
		return fileCurPos; 
	}
	
	public boolean isOpen(){
		return fileLength > 0;
	}
	@Override
	public void seek(long pos) {
		// A position at or beyond fileLength is ignored.
		if (isOpen() && pos < fileLength) {
			fileCurPos = pos;
		}
	}
}
