package com.ixlavio.global.util;

/* An exception carried back to the caller through a callback's onError. */
parcelable ParcelableException;
