/*
 * Collects strings or booleans one at a time and hands them back as an exact-length array. Each
 * buffer starts at five slots and doubles when full, and a single size counter is advanced by both
 * adders.
 */
package com.borland.datastore.query;

class ArrayAccumulator {
	
	String strings[];
	boolean flags[];
	int size;

	final void addString(String str) {
		if (strings == null) {
			strings = new String[5];
		} else if (strings.length == size) {
			String[] newStrings = new String[size*2];
			System.arraycopy(strings,0,newStrings,0,size);
			strings = newStrings;
		}
		strings[size++] = str;
	}
	
	/**
	 * Copies out the first size entries; if nothing was ever added the buffer is still null and an
	 * empty array is returned.
	 */
	final String[] toStringArray() {
		String[] ret = new String[size];
		if (strings != null) System.arraycopy(strings,0,ret,0,size);
		return ret;
	}
	
	final void addBoolean(boolean b) {
		if (flags == null) {
			flags = new boolean[5];
		} else if (flags.length == size) {
			boolean[] newFlags = new boolean[size*2];
			System.arraycopy(flags,0,newFlags,0,size);
			flags = newFlags;
		}
		flags[size++] = b;
	}
	
	final boolean[] toBooleanArray() {
		boolean[] ret = new boolean[size];
		if (flags != null) System.arraycopy(flags,0,ret,0,size);
		return ret;
	}
	
	final int count() {
		return size;
	}
}
