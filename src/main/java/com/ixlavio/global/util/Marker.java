/*
 * Declares an empty annotation type with no members and default retention.
 */
package com.ixlavio.global.util;

public @interface Marker { }
