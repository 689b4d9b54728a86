/*
 * Maps index names to TagElement values in a HashMap; setting a name again replaces its element,
 * and looking up an unknown name returns null.
 */
package com.talrarex.PlusEFaktura.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Klasa reprezentuje liste indeksów
 * */
public class IndexElement {
	
	private Map<String, TagElement> indexMap;
	
	public IndexElement(){
		this.indexMap = new HashMap<String, TagElement>();
	}

	public void setOneTag(String indexName, TagElement tagElement){
		this.indexMap.put(indexName, tagElement);
	}
	
	public TagElement getOneTag(String indexName){
		return this.indexMap.get(indexName);
	}
	
	/**
	 * Returns the live map, so changes made through it alter this object.
	 */
	public Map<String, TagElement> getAll(){
		return this.indexMap;
	}
}
