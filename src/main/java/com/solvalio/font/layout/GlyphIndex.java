/*
 * Collects character ranges, sorts them, then finds the one covering a code by binary search; find
 * gives correct results only after sort has ordered the entries.
 */
package com.solvalio.font.layout;

import java.util.Collections;
import java.util.Vector;

public class GlyphIndex {
	
	Vector entries = new Vector();
	
	public GlyphIndex(){
		
	}

	public void add(CharRange achar){
		entries.add(achar);
	}
	
	public void sort(){
		Collections.sort(entries);
	}
	
	/**
	 * Narrows the range from both ends by comparing the middle entry with the code; returns null
	 * when nothing matches, including on an empty index.
	 */
	public CharRange find(int code){
		int l = 0;
		int u = entries.size() - 1;
		
		while(l <= u){
			int q = (l + u) / 2;
			CharRange ch = (CharRange)entries.get(q);
			
			if(ch.compareToCode(code) < 0)
				l = q + 1; // look right
			else if(ch.compareToCode(code) > 0)
				u = q - 1; // look left
			else
				return ch; // found it
		}
		
		return null;
	}
}
