package android.os;

/* Declares the framework parcelable so the billing service interface can name it. */
parcelable Bundle;
