package com.ixlavio.global.network;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A connected socket that curl opened natively, seen as a java.net.Socket so that CurlSSLImpl
 * can layer an SSLSocket over it. The descriptor is duplicated: closing this socket closes only
 * the copy, and curl keeps and closes its own.
 */
class CurlSocket extends Socket {
	private final CurlSockAddr remote;
	private final ParcelFileDescriptor fd;
	private final InputStream in;
	private final OutputStream out;
	private boolean closed = false;
	private int timeout = 0;

	CurlSocket(int sockfd, CurlSockAddr remote) throws IOException {
		this.remote = remote;
		this.fd = ParcelFileDescriptor.fromFd(sockfd);
		this.in = new FileInputStream(fd.getFileDescriptor());
		this.out = new FileOutputStream(fd.getFileDescriptor());
	}

	@Override
	public InputStream getInputStream() throws IOException {
		if (closed) throw new IOException("socket closed");
		return in;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		if (closed) throw new IOException("socket closed");
		return out;
	}

	@Override
	public InetAddress getInetAddress() {
		return remote.host;
	}

	@Override
	public int getPort() {
		return remote.port;
	}

	@Override
	public boolean isConnected() {
		return !closed;
	}

	@Override
	public synchronized boolean isClosed() {
		return closed;
	}

	/** Kept for the SSL layer, which sets and reads it around the handshake; reads block regardless. */
	@Override
	public synchronized void setSoTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public synchronized int getSoTimeout() {
		return timeout;
	}

	@Override
	public synchronized void close() throws IOException {
		if (!closed) {
			closed = true;
			fd.close();
		}
	}
}
