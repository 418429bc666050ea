/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixlavio.global.ui.v5.fragments;

public class EmptyStub {
}
