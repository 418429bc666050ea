/*
 * Peer host and port, returned by CurlSSLImpl.getRemoteSockAddr and read by connect.
 */
package com.ixlavio.global.network;

import java.net.InetAddress;

public class CurlSockAddr
{
	InetAddress host;
	int port;
}
