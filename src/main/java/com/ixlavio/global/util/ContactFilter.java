package com.ixlavio.global.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Picks the items of a list that a predicate accepts for a filter value (search text).
 */
public class ContactFilter {

	public interface FilterPredicate<T, F> {
		boolean matches(F filter, T item);
	}

	/** The matching items, in list order; an empty list for a null list. */
	public static <T, F> List<T> filter(Collection<? extends T> items, F filter, FilterPredicate<T, F> predicate) {
		List<T> result = new ArrayList<T>();
		if (items != null) {
			for (T item : items) {
				if (predicate.matches(filter, item)) {
					result.add(item);
				}
			}
		}
		return result;
	}
}
