package com.ixlavio.global.model;

parcelable UserInfo;
