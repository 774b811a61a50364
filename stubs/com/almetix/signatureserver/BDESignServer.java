package com.almetix.signatureserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.kg.bouncycastle.jce.PKCS7SignedData;

import com.sun.net.httpserver.HttpServer;
import com.talbevel.security.plugin.driver.SoftToken;

/**
 * Stand-in for the signing server that PDFServiceForBDE posts to: an HTTP server on the loopback
 * address holding a SoftToken. A JSON body with "digest" (hex SHA-1) is answered with the hex of
 * a detached PKCS#7 whose signature is that digest signed with the token's key; any other body
 * with the token's certificate (DER).
 */
public class BDESignServer {

	/** Starts a server on a free port; returns its URL. */
	public static String start() throws IOException {
		final SoftToken token = new SoftToken("BDE Server");
		token.login(SoftToken.PIN);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] reply;
			try {
				String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
				if (!body.contains("\"digest\"")) {
					reply = token.getCert();
				} else {
					Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(token.getCert()));
					byte[] p7 = new PKCS7SignedData(new Certificate[] { cert }, "SHA1").getEncoded(token.signHash(Hex.decode(new JSONObject(body).getString("digest"))));
					reply = Hex.toHexString(p7).toUpperCase().getBytes("UTF-8");
				}
			} catch (Exception e) {
				reply = null;
			}
			exchange.sendResponseHeaders(reply == null ? 400 : 200, reply == null ? -1 : reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (reply != null)
					out.write(reply);
			}
		});
		server.start();
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}
}
