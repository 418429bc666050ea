package com.ixlavio.global.model;

/* Base of every model object the backend service answers with. */
parcelable HTTPObject;
