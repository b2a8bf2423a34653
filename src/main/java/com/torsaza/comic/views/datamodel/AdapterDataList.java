/*
 * Keeps AdapterData rows in order, along with a list-level index, title, layout id and background
 * id, and serializes the whole set to one XML string and back. initFromXML parses the header tags,
 * then each nested AdapterData fragment, and re-adds the items so their positions are renumbered.
 */
package com.torsaza.comic.views.datamodel;

import com.torsaza.utils.StringUtils;

import java.util.List;
import java.util.Vector;

public class AdapterDataList extends Vector<AdapterData> {
	private static final long serialVersionUID = -7749005206289810691L;
	private static String xmlFormat = "<AdpList><index>%d</index><title>%s</title><xmlResId>%d</xmlResId>"
			+ "<bgResId>%d</bgResId>" + "<list>%s</list>" + "</AdpList>";
	public int index = -1;
	public String title = "";
	public int xmlResId = -1;
	public int bgResId = -1;

	@Override
	public boolean add(AdapterData object) {
		// Stamps each appended item with its position, so the third add gives index 2. An insert
		// through add(int, item) does not come through here, so that item keeps its own index.
		object.index = this.size();
		return super.add(object);
	}

	public String toXMLString() {
		String r = "";
		for (int i = 0; i < this.size(); i++) {
			// Items are written in list order, so reading back restores the same order.
			r += this.get(i).toXMLString();
		}
		r = String.format(xmlFormat, index, title, xmlResId, bgResId, r);
		return r;
	}

	public static AdapterDataList initFromXML(String xml) {
		AdapterDataList list = new AdapterDataList();
		// Null input, or input of five characters or fewer, gives an empty list with the default
		// -1 ids.
		if (null == xml || xml.length() <= 5)
			return list;

		list.index = Integer.parseInt(StringUtils.getStringBetween(xml,
				"<index>", "</index>"));
		list.title = StringUtils.getStringBetween(xml, "<title>", "</title>");
		list.xmlResId = Integer.parseInt(StringUtils.getStringBetween(xml,
				"<xmlResId>", "</xmlResId>"));
		list.bgResId = Integer.parseInt(StringUtils.getStringBetween(xml,
				"<bgResId>", "</bgResId>"));

		// The lazy match takes one AdapterData element at a time, across line breaks.
		List<String> arr = StringUtils.getContentArrByRegExp(xml,
				"<AdapterData>([\\s\\S]+?)</AdapterData>");
		if (arr.size() > 0) {
			for (int i = 0; i < arr.size(); i++) {
				AdapterData sc = AdapterData.initFromXML(arr.get(i));
				// add renumbers each item here, so any stored index values are replaced by the
				// parse order.
				if (sc != null)
					list.add(sc);
			}
		}
		return list;
	}
};
