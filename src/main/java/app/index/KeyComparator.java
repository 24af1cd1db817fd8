package app.index;

/*
 * IndexSearcher search on keys that can be e.g. String or Integer
 * and this interface gives us flexibility to all the other classes that
 * does NOT need to know which type of keys they are working on.
 *
 * Added to every key there's logic to compare the key
 *
 */

public interface KeyComparator {
	/**
	 * Negative, zero or positive as this key sorts below, equal to or above the argument.
	 */
	public int compareKey(Object object);
	/**
	 * Same sign rule, but a StringKey compares only against the argument's leading characters.
	 */
	public int comparePrefix(Object object);
}
