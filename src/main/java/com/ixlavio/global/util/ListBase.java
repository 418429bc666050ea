package com.ixlavio.global.util;

import java.util.ArrayList;

/**
 * The list type behind the app's shared people/call-id lists (wrapped in
 * Collections.synchronizedList); subclasses override add to filter what goes in.
 */
public class ListBase<E> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;
}
