/*
 * Converts outline entries into History records, one per entry and in the same order; a null array
 * gives null.
 */
package com.torsaza.comic.model;

import com.torsaza.pdf.OutlineItem;
import com.torsaza.utils.StringUtils;

import java.util.ArrayList;

public class Parser {
	public static ArrayList<History> O2Hs(OutlineItem[] oitems){
		
		ArrayList<History> result = null;
		if(oitems == null ){
			return null;
		}else{
			result = new ArrayList<History>();
			for(OutlineItem item:oitems){
				History hs = new History();
				// Indentation comes from StringUtils.padLeft with the outline level, and readIndex
				// takes the page. totalNums is the number of outline entries. rawXML becomes a
				// label showing page plus one, so page 4 shows (5页).
				hs.title = StringUtils.padLeft(" ", item.level, '\t') + item.title;
				hs.readIndex = item.page;
				hs.totalNums = oitems.length;
				hs.rawXML = String.format("%s (%d页)",hs.title, hs.readIndex + 1);
				result.add(hs);
			}
		}
		
		return result;
	}
}
