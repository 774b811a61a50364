package com.almetix.iapppdf.signature;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * RC4 over BouncyCastle's engine: set the key, then write data through it.
 */
public class ARCFour {
	private final RC4Engine engine = new RC4Engine();

	public void setKey(byte[] key) {
		// RC4 encrypts and decrypts alike. A new key restarts the keystream.
		engine.init(true, new KeyParameter(key));
	}

	public void write(byte[] data, OutputStream out) throws IOException {
		byte[] result = new byte[data.length];
		// The keystream carries on across writes, so two writes equal one write of both parts.
		engine.processBytes(data, 0, data.length, result, 0);
		out.write(result);
	}
}
