/*
 * Sized entry with its own size and optional object that falls back to a static shared object and
 * size. Each instance gets a sequential id from a static counter. The hasObject flag records that
 * an item once had its own object, so after reset it returns null instead of the shared object.
 */
package com.fenlerel.msdict.viewer;

import com.fenlerel.text.Sized;

public class SizedItem implements Sized {
	
	/**
	 * Incremented by both constructors; each item's id takes the new value, so the first item
	 * created gets 1.
	 */
	private static int instanceCount = 0;
	private int id = 0;
	// Fallback object and size used by items that have no object of their own
	private static Object sharedObject = null;
	private static int sharedWidth = 0;
	private static int sharedHeight = 0;

	private int width = 0;
	private int height = 0;
	private int count = 0;
	private boolean hasObject = false;
	private Object object = null;
	private String title;
	
	@Override
	public int getWidth() {
		// A width of zero or less falls back to the shared width, but only once setShared has
		// stored a non-null object.
		return width > 0
			? width 
			: sharedObject != null
				? sharedWidth
				: 0;
	}

	@Override
	public int getHeight() {
		return height > 0
			? height 
			: sharedObject != null
					? sharedHeight
					: 0;
	}
	
	/**
	 * A title-only item returns the shared object; an item built with an object and then reset
	 * returns null, because its flag stays true.
	 */
	public Object getObject() {
		return object != null
				? object
				: !hasObject 
						? sharedObject
						: null;
	}
	
	/**
	 * The count is reported only while the item holds its own object.
	 */
	public int getCount() {
		return object != null
				? count 
				: 0;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	/**
	 * Clears a held object whatever the argument, otherwise stores the argument; the hasObject
	 * flag is left unchanged.
	 */
	public void toggleObject(Object object) {
		this.object = this.object != null
				? null
				: object;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public boolean hasObjectFlag() {
		return hasObject;
	}
	
	void setObjectFlag(boolean hasObject) {
		this.hasObject = hasObject;
	}
	
	public SizedItem(Object object, int width, int height, int count, String title) {
		this.width = width;
		this.height = height;
		this.count = count;
		this.object = object;
		this.title = title;
		if (this.object != null) {
			hasObject = true;
		}
		instanceCount++;
		id  = instanceCount;
	}
	
	/**
	 * Leaves hasObject false, so getObject gives the shared object until one is toggled in.
	 */
	public SizedItem(String title) {
		width = 0;
		height = 0;
		object = null;
		this.title = title;
		instanceCount++;
		id  = instanceCount;
	}
	
	void reset() {
		// An item that had its own object keeps the flag, so getObject gives it null.
		hasObject = hasObject || object != null;
		count = 0;
		object = null;
	}
	
	// Only the first shared object is kept
	public static void setShared(Object object, int width, int height) {
	     // A call with a null object leaves the slot empty, so a later call can still fill it.
	     if (sharedObject == null) {
	    	 sharedObject = object;
	    	 sharedWidth = width;
	    	 sharedHeight = height;
	     }
	}
	
	public static Object getShared() {
		return sharedObject; 
	}
	
}
