/*
 * Supplies TLS over a socket that native code has already opened and hands to connect as a file
 * descriptor. connect looks up the peer address through a native call, wraps the descriptor in a
 * CurlSocket and layers an SSLSocket on top; send, recv and shutdown then use that socket's
 * streams, taking the instance lock to read or change them. The secure path checks server
 * certificates first against an in-process keystore and then against the system trust store, while
 * the other path uses a TLS context built with default settings. Failures are logged through
 * OncamApplication and reported as false or -1 rather than thrown.
 */
package com.ixlavio.global.network;

import android.util.Base64;

import com.ixlavio.global.OncamApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CurlSSLImpl
{

	public CurlSSLImpl()
	{
	}

	private static final String TAG = "CurlSSLImpl";
	private static final int LL_ERROR = 1;
	private static final int LL_DEBUG = 8;
	private static final int LL_TRACE = 10;

	/**
	 * Logs the call name with the exception class and message, for example: Call of "send" failed:
	 * IOException: Broken pipe.
	 */
	private static void reportFail(String call, Exception e)
	{
		ERROR("Call of \"" + call + "\" failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
	}

	private static byte[] fileToBytes(File file) throws IOException
	{
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try
		{
			long longlength = raf.length();
			// Casting to int wraps for sizes of 2 GB and more, e.g. 2,147,483,648 becomes
			// -2,147,483,648, so the mismatch check rejects such files before the array is
			// allocated.
			int length = (int) longlength;
			if (length != longlength)
				throw new IOException("File size >= 2 GB");
			byte[] data = new byte[length];
			raf.readFully(data);
			return data;
		}
		finally
		{
			// The file is closed on both the return path and the exception path.
			raf.close();
		}
	}

	/**
	 * Splits on the delimiters as regular expressions, takes the text after the first begin marker
	 * and before the next end marker, and Base64-decodes it; input without a begin marker makes
	 * tokens[1] throw ArrayIndexOutOfBoundsException.
	 */
	private static byte[] parseDERFromPEM(byte[] pem, String beginDelimiter, String endDelimiter)
	{
		String data = new String(pem);
		String[] tokens = data.split(beginDelimiter);
		tokens = tokens[1].split(endDelimiter);
		return Base64.decode(tokens[0], Base64.DEFAULT);
	}

	private static X509Certificate generateCertificateFromDER(byte[] certBytes) throws CertificateException
	{
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certBytes));
	}

	/**
	 * Reads a PEM file and returns the first certificate in it, or null after logging when the
	 * file cannot be read or the certificate cannot be parsed.
	 */
	private static Certificate loadCertificate(File pemFile)
	{
		DEBUG("Loading SSL certificate from PEM file: " + pemFile.getAbsolutePath());
		Certificate ca = null;
		try
		{
			byte[] pem = fileToBytes(pemFile);
			byte[] der = parseDERFromPEM(pem, "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----");
			ca = generateCertificateFromDER(der);
			DEBUG("SSL certificate loaded successfully");
		}
		catch (IOException e)
		{
			ERROR("Reading certificate file failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
		}
		catch (CertificateException e)
		{
			ERROR("Certificate generation failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
		}
		return ca;
	}

	/**
	 * Replaced with a freshly built factory on each secure connect, unlike factory below, which is
	 * built once.
	 */
	private static SSLSocketFactory secureFactory = null;

	private static SSLSocketFactory getSecureFactory() throws NoSuchAlgorithmException, KeyManagementException,
			CertificateException, KeyStoreException, IOException, UnrecoverableKeyException
	{
		DEBUG("Creating secure SSL factory");
		SSLContext sslCtx = SSLContext.getInstance("TLS");
		DEBUG("Creating TrustManager for system certificates");
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null keystore makes the factory use the platform's default trust store.
		tmf.init((KeyStore) null);
		X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

		KeyManagerFactory kmf = null;
		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Starts the keystore empty; entries come only from customCerts, each under the alias
		// cert-alias plus its index, e.g. cert-alias0.
		keystore.load(null);
		List<Certificate> customCerts = new ArrayList<Certificate>();
		if (customCerts != null)
		{
			for (int i = 0; i < customCerts.size(); i++)
			{
				keystore.setCertificateEntry("cert-alias" + String.valueOf(i), customCerts.get(i));
			}
		}
		DEBUG("Creating TrustManager for custom certificates");
		tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keystore);
		X509TrustManager localTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

		// Trust decisions go only through CurlSecureTrustManager, which wraps the custom and
		// system managers built above.
		sslCtx.init((kmf != null) ? kmf.getKeyManagers() : null, new TrustManager[]
			{ new CurlSecureTrustManager(defaultTrustManager, localTrustManager) }, new SecureRandom());
		DEBUG("Secure SSL factory initialization completed");
		return sslCtx.getSocketFactory();
	}

	private static SSLSocketFactory factory = null;
	private static SSLSocketFactory mutualAuthFactory = null;

	private static SSLSocketFactory getFactory(boolean secureConnection) throws NoSuchAlgorithmException,
			KeyManagementException, CertificateException, KeyStoreException, IOException, UnrecoverableKeyException
	{
		SSLSocketFactory result;
		if (secureConnection)
		{
			secureFactory = getSecureFactory();
			result = secureFactory;
		}
		else
		{
			// Built lazily on first use and then returned for every non-secure connection; null
			// trust managers let the context use its default ones.
			if (factory == null)
			{
				SSLContext sslCtx = SSLContext.getInstance("TLS");
				sslCtx.init(null, null, new SecureRandom());
				factory = sslCtx.getSocketFactory();
			}
			result = factory;
		}
		return result;
	}

	/**
	 * Native lookup of the peer address for the given descriptor; connect uses its host and port
	 * for the SSL socket.
	 */
	public native CurlSockAddr getRemoteSockAddr(int sockfd);

	private SSLSocket sock;
	private OutputStream os;
	private InputStream is;
	/**
	 * Descriptor of the connected socket, set by connect and reset to -1 by shutdown.
	 */
	private int sockfd;

	public boolean connect(int sockfd, boolean secureConnection)
	{
		boolean result = false;
		try
		{
			CurlSockAddr sockAddr = getRemoteSockAddr(sockfd);
			CurlSocket curlSock = new CurlSocket(sockfd, sockAddr);
			// The fourth argument true makes closing the SSL socket also close curlSock; host and
			// port name the peer for the TLS session.
			SSLSocket tmp = (SSLSocket) getFactory(secureConnection).createSocket(curlSock, sockAddr.host.toString(), sockAddr.port,
					true);
			// Client mode makes this side run the handshake as the client.
			tmp.setUseClientMode(true);
			// Socket, streams and descriptor are published together under the instance lock so
			// send, recv and shutdown see a matching set.
			synchronized (this)
			{
				sock = tmp;
				os = sock.getOutputStream();
				is = sock.getInputStream();
				this.sockfd = sockfd;
				result = true;
			}
		}
		catch (Exception e)
		{
			reportFail("connect", e);
			e.printStackTrace();
		}

		return result;
	}

	public void shutdown()
	{
		try
		{
			// The unlocked null test skips the lock when nothing is open; the second test inside
			// the lock stops two callers from closing the same socket.
			if (sock != null)
			{
				synchronized (this)
				{
					if (sock != null)
					{
						sock.close();
						sock = null;
						os = null;
						is = null;
						sockfd = -1;
					}
				}
			}
		}
		catch (Exception e)
		{
			reportFail("shutdown", e);
		}
	}

	public boolean send(byte[] bytes)
	{
		// Stays false when nothing is connected or the write throws; the exception is only logged.
		boolean result = false;
		try
		{
			if (os != null)
			{
				OutputStream tmp = null;
				// Only the stream reference is taken under the lock; the write itself runs outside
				// it, so a slow write does not hold the lock against shutdown or recv.
				synchronized (this)
				{
					if (os != null)
						tmp = os;
				}
				if (tmp != null)
				{
					tmp.write(bytes);
					result = true;
				}
			}
		}
		catch (Exception e)
		{
			reportFail("send", e);
		}

		return result;
	}

	public int recv(byte[] bytes)
	{
		try
		{
			if (is != null)
			{
				InputStream tmp = null;
				synchronized (this)
				{
					if (is != null)
						tmp = is;
				}
				if (tmp != null)
				{
					int maxlen = bytes.length;
					// Returns the count read, up to the buffer length, or -1 at end of stream; -1
					// also comes back when nothing is connected or reading throws, so callers
					// cannot tell these apart.
					return tmp.read(bytes, 0, maxlen);
				}
			}
		}
		catch (Exception e)
		{
			reportFail("recv", e);
		}
		return -1;
	}

	private static void TRACE(String msg)
	{
		OncamApplication.log(LL_TRACE, TAG, msg);
	}

	private static void DEBUG(String msg)
	{
		OncamApplication.log(LL_DEBUG, TAG, msg);
	}

	private static void ERROR(String msg)
	{
		OncamApplication.log(LL_ERROR, TAG, msg);
	}

	/**
	 * Trust manager that asks the custom manager first and falls back to the system manager when
	 * the custom one rejects the chain with CertificateException.
	 */
	private static class CurlSecureTrustManager implements X509TrustManager
	{
		private X509TrustManager mSysTrustManager = null;
		private X509TrustManager mCustomTrustManager = null;

		public CurlSecureTrustManager(X509TrustManager sysTM, X509TrustManager customTM)
		{
			mSysTrustManager = sysTM;
			mCustomTrustManager = customTM;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			try
			{
				if (mCustomTrustManager != null)
				{
					mCustomTrustManager.checkClientTrusted(chain, authType);
				}
			}
			catch (CertificateException excep)
			{
				if (mSysTrustManager != null)
				{
					mSysTrustManager.checkClientTrusted(chain, authType);
				}
			}
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			try
			{
				if (mCustomTrustManager != null)
				{
					mCustomTrustManager.checkServerTrusted(chain, authType);
				}
			}
			catch (CertificateException excep)
			{
				if (mSysTrustManager != null)
				{
					// A rejection here is thrown to the caller, so a chain passes when either
					// manager accepts it.
					mSysTrustManager.checkServerTrusted(chain, authType);
				}
			}
		}

		/**
		 * Lists system issuers first, then custom ones; e.g. 3 system and 1 custom CA give an
		 * array of 4 with the custom CA at index 3. With none at all it returns null rather than
		 * an empty array.
		 */
		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			X509Certificate[] customCAs = null, systemCAs = null;
			if (mCustomTrustManager != null)
			{
				customCAs = mCustomTrustManager.getAcceptedIssuers();
			}
			if (mSysTrustManager != null)
			{
				systemCAs = mSysTrustManager.getAcceptedIssuers();
			}

			if (customCAs == null)
			{
				customCAs = new X509Certificate[0];
			}
			if (systemCAs == null)
			{
				systemCAs = new X509Certificate[0];
			}

			X509Certificate[] acceptedIssuers = null;
			int totalSize = customCAs.length + systemCAs.length;
			if (totalSize > 0)
			{
				acceptedIssuers = new X509Certificate[totalSize];
				System.arraycopy(systemCAs, 0, acceptedIssuers, 0, systemCAs.length);
				System.arraycopy(customCAs, 0, acceptedIssuers, systemCAs.length, customCAs.length);
			}

			return acceptedIssuers;
		}
	}
}
