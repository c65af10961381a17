package com.mivolia.buzzapp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.params.HttpParams;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test host only. Robolectric's android-all jar carries a few classes of Android's legacy
 * org.apache.http, its SSLSocketFactory among them, and the sandbox prefers them to httpclient's; so
 * DefaultHttpClient's default schemes cannot open https (IncompatibleClassChangeError). As on a
 * device, whose legacy library is whole, https here gets a socket factory: the JDK's TLS, trusting
 * the stand-in server's certificate (-Djavax.net.ssl.trustStore). Registered in robolectric.properties.
 */
@Implements(className = "org.apache.http.impl.conn.SchemeRegistryFactory", isInAndroidSdk = false)
public class ShadowSchemeRegistryFactory {

	@Implementation
	protected static SchemeRegistry createDefault() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", 443, new Tls()));
		return registry;
	}

	static class Tls implements SchemeLayeredSocketFactory {
		private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

		public Socket createSocket(HttpParams params) throws IOException {
			return factory.createSocket();
		}

		public Socket connectSocket(Socket sock, InetSocketAddress remote, InetSocketAddress local, HttpParams params)
				throws IOException {
			Socket socket = sock != null ? sock : createSocket(params);
			if (local != null)
				socket.bind(local);
			socket.connect(remote, 10000);
			((SSLSocket) socket).startHandshake();
			return socket;
		}

		public boolean isSecure(Socket sock) {
			return true;
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
			return factory.createSocket(socket, target, port, true);
		}
	}
}
