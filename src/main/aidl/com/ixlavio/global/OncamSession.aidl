package com.ixlavio.global;

/* The app's session (user info, tokens) handed to the backend service with each call. */
parcelable OncamSession;
