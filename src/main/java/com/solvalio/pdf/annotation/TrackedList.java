/*
 * An ArrayList that records whether its contents have changed: each overridden mutator sets the
 * modified flag, and callers read or reset it through isModified and setModified. Constructors
 * copy an existing list or start empty, with the flag false unless a value is passed in.
 */
package com.solvalio.pdf.annotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TrackedList extends ArrayList {
	private boolean modified = false;
	public TrackedList(List s){
		super(s);
	}
	public TrackedList(List s, boolean modifiedFlag){
		super(s);
		modified = modifiedFlag;
	}
	
	public TrackedList(boolean modifiedFlag){
		modified = modifiedFlag;
	}
	
	public boolean isModified(){
		return modified;
	}
	
	public void setModified(boolean modifiedFlag){
		modified = modifiedFlag;
	}
	
	/* (non-Javadoc)
	 * @see java.util.ArrayList#add(int, java.lang.Object)
	 */
	public void add(int index, Object element) {
		// The flag is set before the insert, so it stays true even when super.add throws for an
		// index outside 0 to size.
		modified = true;
		super.add(index, element);
	}
	/* (non-Javadoc)
	 * @see java.util.ArrayList#add(java.lang.Object)
	 */
	public boolean add(Object o) {
		modified = true;
		return super.add(o);
	}
	/* (non-Javadoc)
	 * @see java.util.ArrayList#addAll(java.util.Collection)
	 */
	public boolean addAll(Collection c) {
		// Marked unconditionally, even when c is empty and nothing is added.
		modified = true;
		return super.addAll(c);
	}
	/* (non-Javadoc)
	 * @see java.util.ArrayList#addAll(int, java.util.Collection)
	 */
	public boolean addAll(int index, Collection c) {
		modified = true;
		return super.addAll(index, c);
	}
	/* (non-Javadoc)
	 * @see java.util.ArrayList#clear()
	 */
	public void clear() {
		// Clearing an already empty list changes nothing, so the flag is left as it was.
		if (size() > 0)
			modified = true;
		super.clear();
	}
	/* (non-Javadoc)
	 * @see java.util.ArrayList#remove(int)
	 */
	public Object remove(int index) {
		modified = true;
		return super.remove(index);
	}
	/* (non-Javadoc)
	 * @see java.util.ArrayList#remove(java.lang.Object)
	 */
	public boolean remove(Object o) {
		// Only a successful removal sets the flag; the |= never clears it, so a miss after an
		// earlier change still leaves it true.
		boolean removedOneObject = super.remove(o);
		modified |= removedOneObject;
		return removedOneObject;
	}
	/* (non-Javadoc)
	 * @see java.util.ArrayList#removeAll(java.util.Collection)
	 */
	public boolean removeAll(Collection c) {
		boolean removedObjects = super.removeAll(c);
		modified |= removedObjects;
		return removedObjects;
	}
	/* (non-Javadoc)
	 * @see java.util.ArrayList#retainAll(java.util.Collection)
	 */
	public boolean retainAll(Collection c) {
		boolean retainedObjects = super.retainAll(c);
		modified |= retainedObjects;
		return retainedObjects;
	}
	/* (non-Javadoc)
	 * @see java.util.ArrayList#set(int, java.lang.Object)
	 */
	public Object set(int index, Object element) {
		modified = true;
		return super.set(index, element);
	}
}
