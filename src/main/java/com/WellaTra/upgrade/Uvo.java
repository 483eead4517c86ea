/*
 * Holds named values in a map keyed by upper-cased names, plus a separate positional list. Typed
 * setters box a primitive and store it. Typed getters read the value back as trimmed text and
 * parse it, so a field set as an Integer can also be read as a long or a string. Instances order
 * by the integer field ORDERID.
 */
package com.WellaTra.upgrade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A generic value object(VO)
 * 
 * This value objects can contain various value
 * as application needs.
 */
public class Uvo extends Vo implements Comparable {

	/**
	 * Named values. set, get, hasField, remove and setNull upper-case the name, so "Qty" and "QTY"
	 * reach the same entry. _set and the Map constructor keep keys exactly as given.
	 */
	HashMap fields = null;

	/**
	 * Positional values, kept apart from the named fields and reached by index or iterator.
	 */
	ArrayList extra = null;

	/**
	 * constructor
	 */
	public Uvo() {
		fields = new HashMap();
		extra = new ArrayList();
	}

	/**
	 * constructor
	 * 
	 * @param uvo the value object to copy
	 * @see java.lang.Object#clone()
	 */
	public Uvo(Uvo uvo) {
		// Copies the entries into a new map and shallow-clones the list, so both objects share the
		// same value objects. Adding or removing keys in one leaves the other unchanged.
		fields = new HashMap(uvo.fields);
		extra = (ArrayList) uvo.extra.clone();
		System.err.println("this.extra.size()=" + extra.size());
	}

	/**
	 * constructor
	 * 
	 * @param map a map
	 */
	public Uvo(Map map) {
		// Keys come over unchanged, so only those already in upper case can be read through get.
		this.fields = new HashMap(map);
		extra = new ArrayList();
	}

	public Object clone() {
		System.err.println("Clone Uvo");
		return new Uvo(this);
	}

	/**
	 * remove all object with a 'null' value
	 */
	public void removeNulls() {
		java.util.Set keyset = fields.keySet();
		// Keys are gathered first and removed afterwards, because removing from the HashMap while
		// iterating its key set would throw ConcurrentModificationException.
		ArrayList array = new ArrayList();
		if (keyset != null) {
			Iterator itr = keyset.iterator();
			while (itr.hasNext()) {
				Object key = itr.next();
				Object value = fields.get(key);
				if (value == null) {
					array.add(key);
				}
			}
		}
		// remove all key with 'null' value
		Iterator itr = array.iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			fields.remove(key);
		}
	}

	/**
	 * finialize
	 * 
	 * @throws Throwable 
	 */
	protected void finialize() throws Throwable {
		fields.clear();
		fields = null;
		extra = null;
	}

	public String getString(String name, String def) {
		String ret = getString(name);
		return ret == null? def : ret.trim();
	}

	public void remove(String name) {
		fields.remove(name.toUpperCase());
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null? null : value.toString().trim();
	}

	public void setString(String name, String value) {
		set(name, value);
	}

	public void set(String name, String value) {
		set(name, (Object) (value));
	}

	public int getInt(String name, int def) {
		Object ret = get(name);
		return ret == null? def : getInt(name);
	}

	/**
	 * Parses the trimmed text, so a stored Integer 5 or the string " 5 " both give 5. A missing
	 * field gives 0, and non-numeric text throws NumberFormatException.
	 */
	public int getInt(String name) {
		return Integer.valueOf(getString(name, "0")).intValue();
	}

	public void setInt(String name, int value) {
		set(name, value);
	}

	public void set(String name, int value) {
		set(name, new Integer(value));
	}

	public double getDouble(String name, double def) {
		Object ret = get(name);
		return ret == null? def : getDouble(name);
	}

	public double getDbl(String name, double def) {
		Object ret = get(name);
		return ret == null? def : getDouble(name);
	}

	public double getDouble(String name) {
		return getDbl(name);
	}

	public double getDbl(String name) {
		return Double.valueOf(getString(name, "0.00")).doubleValue();
	}

	public void setDbl(String name, double value) {
		set(name, value);
	}

	public void setDouble(String name, double value) {
		set(name, value);
	}

	public void set(String name, double value) {
		set(name, new Double(value));
	}

	public float getFloat(String name, float def) {
		Object ret = get(name);
		return ret == null? def : getFloat(name);
	}

	public float getFloat(String name) {
		return Float.valueOf(getString(name, "0.0")).floatValue();
	}

	public void setFloat(String name, float value) {
		set(name, value);
	}

	public void set(String name, float value) {
		set(name, new Float(value));
	}

	public long getLong(String name, long def) {
		Object ret = get(name);
		return ret == null? def : getLong(name);
	}

	public long getLong(String name) {
		return Long.valueOf(getString(name, "0")).longValue();
	}

	public void setLong(String name, long value) {
		set(name, value);
	}

	public void set(String name, long value) {
		set(name, new Long(value));
	}

	public char getChar(String name, char def) {
		Object ret = get(name);
		return ret == null? def : getChar(name);
	}

	/**
	 * A missing field yields '\0'. Otherwise the result is the first character of the trimmed
	 * text, and an empty or blank value throws StringIndexOutOfBoundsException.
	 */
	public char getChar(String name) {
		return getString(name, "\0").charAt(0);
	}

	public void setChar(String name, char value) {
		set(name, value);
	}

	public void set(String name, char value) {
		set(name, new Character(value));
	}

	public byte getByte(String name, byte def) {
		Object ret = get(name);
		return ret == null? def : getByte(name);
	}

	public byte getByte(String name) {
		return Byte.valueOf(getString(name, "0")).byteValue();
	}

	public void setByte(String name, byte value) {
		set(name, value);
	}

	public void set(String name, byte value) {
		set(name, new Byte(value));
	}

	public short getShort(String name, short def) {
		Object ret = get(name);
		return ret == null? def : getShort(name);
	}

	public short getShort(String name) {
		return Short.valueOf(getString(name, "0")).shortValue();
	}

	public void setShort(String name, short value) {
		set(name, value);
	}

	public void set(String name, short value) {
		set(name, new Short(value));
	}

	public boolean getBoolean(String name, boolean def) {
		Object ret = get(name);
		return ret == null? def : getBoolean(name);
	}

	public boolean getBoolean(String name) {
		return Boolean.valueOf(getString(name, "false")).booleanValue();
	}

	public void setBoolean(String name, boolean value) {
		set(name, value);
	}

	public void set(String name, boolean value) {
		set(name, new Boolean(value));
	}

	public java.sql.Date getDate(String name, java.sql.Date def) {
		java.sql.Date ret = getDate(name);
		return ret == null? def : ret;
	}

	/**
	 * The value's text must follow yyyy-[m]m-[d]d, as java.sql.Date.valueOf requires. A stored
	 * java.sql.Date prints in that form, so setDate followed by getDate round-trips.
	 */
	public java.sql.Date getDate(String name) {

		Object value = get(name);
		if (value == null) {
			return null;
		}
		return java.sql.Date.valueOf(getString(name, null));
	}

	public void setDate(String name, java.sql.Date value) {
		set(name, value);
	}

	public void setDate(String name, long value) {
		set(name, new java.sql.Date(value));
	}

	public java.sql.Timestamp getTimestamp(String name) {
		Object value = get(name);
		if (value == null) {
			return null;
		}
		// Unlike the other getters, this casts instead of parsing, so only a stored Timestamp can
		// be read back. Any other type throws ClassCastException.
		return (java.sql.Timestamp) value;
	}

	public void setTimestamp(String name, java.sql.Timestamp value) {
		set(name, value);
	}

	public void setTimestamp(String name, long value) {
		set(name, new java.sql.Timestamp(value));
	}

	public Object get(String name, Object def) {
		Object ret = get(name);
		return ret == null? def : ret;
	}

	public Object get(String name) {
		return fields.get(name.toUpperCase());
	}

	/**
	 * Stores under the name exactly as given, without upper-casing. empty relies on this to
	 * overwrite existing keys as they are.
	 */
	public void _set(String name, Object value) {
		fields.put(name, value);
	}

	public void set(String name, Object value) {
		fields.put(name.toUpperCase(), value);
	}

	public void setNull(String name) {
		fields.put(name.toUpperCase(), null);
	}

	public void clear() {
		fields.clear();
		extra.clear();
	}

	/**
	 * Keeps every key but sets its value to null, so hasField stays true afterwards. Putting to an
	 * existing key does not change the HashMap's structure, so the key-set iteration can continue.
	 */
	public void empty() {
		java.util.Set keyset = fields.keySet();
		if (keyset == null) {
			return;
		}
		Iterator itr = keyset.iterator();
		while (itr.hasNext()) {
			Object key = itr.next();
			_set((String) key, null);
		}
	}

	public boolean hasField(String name) {
		return fields.containsKey(name.toUpperCase());
	}

	public Set fields() {
		return fields.keySet();
	}

	public Collection values() {
		return fields.values();
	}

	/**
	 * Builds " KEY=value,..." and then drops the last character. That character is the trailing
	 * comma, or, when there are no fields, the single leading space, which gives "".
	 */
	public String toString() {
		String content = " ";
		java.util.Set keyset = fields.keySet();
		if (keyset != null) {
			Iterator itr = keyset.iterator();
			while (itr.hasNext()) {
				Object key = itr.next();
				Object value = fields.get(key);
				content += key + "=" + value + ",";
			}
		}
		content = content.substring(0, content.length() - 1);

		return content;
	}

	public void setExtra(ArrayList extra) {
		this.extra = extra;
	}

	public void add(Object value) {
		extra.add(value);
	}

	public void remove(int pos) {
		extra.remove(pos);
	}

	public void removeAll() {
		extra.clear();
	}

	/**
	 * A position at or past the end appends instead, so set(7, x) on a two-element list places x
	 * at index 2.
	 */
	public void set(int pos, Object value) {

		int size = extra.size();
		if (pos >= size) {
			add(value);
		} else {
			extra.set(pos, value);
		}
	}

	public Object get(int pos) {
		return extra.get(pos);
	}

	public Iterator iterator() {
		return extra.iterator();
	}

	public int compareTo(Object o) {

		if (!(o instanceof Uvo)) {
			return 0;
		}
		Uvo v = (Uvo) o;
		// Non-Uvo arguments compare as equal, and a missing ORDERID counts as 0. With orderid 3
		// against 5 the result is -2, so smaller order ids sort first.
		return this.getInt("orderid", 0) - v.getInt("orderid", 0);
	}
}
