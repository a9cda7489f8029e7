/*
 * Simple holder of a key, a name and a byte payload. The two-argument constructor leaves data null
 * until setData is called.
 */
package com.zenrovo.gentemplate.model;

public class DataEntry {
	private byte[] data;
	private String name;
	private String key;
	
	public DataEntry() {}

	public DataEntry(String key,String name){
		this.key = key;
		this.name = name;
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	

}
