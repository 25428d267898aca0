package com.e24X7.enjoy24x7;

import android.os.Build;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * On API 16 to 18 the default SecureRandom could be seeded badly, so the keys and ciphers built on
 * it were weak. There a provider that reads /dev/urandom is put first, so new SecureRandom() and
 * the ciphers draw on the kernel's generator. Other versions are left as they are.
 */
public final class PRNGFixes {

	private PRNGFixes() {
	}

	public static void apply() {
		if (Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT > 18)
			return;
		Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
		if (providers == null || providers.length < 1
				|| !UrandomProvider.class.equals(providers[0].getClass()))
			Security.insertProviderAt(new UrandomProvider(), 1);
	}

	private static class UrandomProvider extends Provider {
		UrandomProvider() {
			super("UrandomPRNG", 1.0, "SHA1PRNG reading /dev/urandom");
			put("SecureRandom.SHA1PRNG", UrandomSpi.class.getName());
			put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
		}
	}

	public static class UrandomSpi extends SecureRandomSpi {
		private static final String URANDOM = "/dev/urandom";

		@Override
		protected void engineSetSeed(byte[] seed) {
			// The kernel mixes written bytes into its pool; a failure leaves it as it was.
			try {
				OutputStream out = new FileOutputStream(URANDOM);
				out.write(seed);
				out.close();
			} catch (IOException ignored) {
			}
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			try {
				DataInputStream in = new DataInputStream(new FileInputStream(URANDOM));
				in.readFully(bytes);
				in.close();
			} catch (IOException e) {
				throw new SecurityException("Failed to read " + URANDOM, e);
			}
		}

		@Override
		protected byte[] engineGenerateSeed(int size) {
			byte[] seed = new byte[size];
			engineNextBytes(seed);
			return seed;
		}
	}
}
