/*
 * Plain holder for one book entry's name, big book id and cover URL.
 */
package com.torsaza.comic.model;

public class BookListBean {
	public String name;
    public String bigbookid;
    public String coverurl;
}
