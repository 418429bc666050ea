package com.ixlavio.global.callbacks;

public interface ResultCallback {
	public void onResult2(String response, String error);
	public void onComplete2();
}
