/*
 * Minimal string key-value store used by the access listeners; RamManager backs it with its
 * persistent store.
 */
package com.tellelio.ram;

public interface Ram {
	
	public String getRam(String key);
	public void setRam(String key, String value);
	public void removeRam(String key);
	
}
