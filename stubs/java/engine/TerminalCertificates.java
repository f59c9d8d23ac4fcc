// Part of the plain stand-in for the app's native trading engine (not a rebuild of it):
// the key pair handed in for certificate authorization, and the certificate the server issues
// for it (kept by the app in its own certificate base through its Java callbacks).
package engine;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class TerminalCertificates {
	private static final String APP_CLASS = "net.drarefen.transaction.terminal.TerminalCertificates";
	private static String _sCountry;
	private static byte[] _sPublicKey;
	private static byte[] _sPrivateKey;
	private static String _sIssuedPassword;
	/** The account's password flag handed in by accountHasPassword. */
	public static volatile boolean withPassword;

	private TerminalCertificates() {
	}

	public static synchronized void keysClose(Object self) {
		_sCountry = null;
		_sPublicKey = null;
		_sPrivateKey = null;
	}

	public static void accountHasPassword(Object self, boolean withPassword) {
		TerminalCertificates.withPassword = withPassword;
	}

	public static String certToken() {
		return TerminalNative.getDeviceID();
	}

	/** 1: RSA 1024. */
	public static int getKeyType(Object self) {
		return 1;
	}

	public static synchronized byte[] getCurrentKey(Object self) {
		return _sPrivateKey;
	}

	/** code is the password the certificate will be kept under. */
	public static synchronized boolean setKeys(Object self, String code, byte[] publicKey, byte[] privateKey) {
		_sCountry = code;
		_sPublicKey = publicKey;
		_sPrivateKey = privateKey;
		return true;
	}

	/** The password of the last certificate issued. */
	static synchronized String keysPassword() {
		return _sIssuedPassword;
	}

	/**
	 * Issues a certificate (subject CN = login, OU = server name, signed with the key pair) for the
	 * keys set by setKeys and hands it to the app's certificateStore callback, which stores it
	 * with the current key under the keys' password. Returns its name in the app's base (the hex of
	 * its id), or null when no keys are set or the app refused it.
	 */
	static synchronized String issue(long login, String serverName) {
		if (_sPublicKey == null || _sPrivateKey == null || _sCountry == null)
			return null;
		try {
			byte[] cert = certificate(Long.toString(login), serverName, _sPublicKey, _sPrivateKey);
			_sIssuedPassword = _sCountry;
			Method store = Class.forName(APP_CLASS).getDeclaredMethod("certificateStore", String.class, ByteBuffer.class, ByteBuffer.class);
			store.setAccessible(true);
			long id = (Long) store.invoke(null, _sIssuedPassword, ByteBuffer.wrap(cert), null);
			return id == 0 ? null : Long.toHexString(id);
		} catch (ReflectiveOperationException | GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** True when the app's certificate base opens the named certificate with the password (certificateGet callback). */
	static boolean open(String name, String password) {
		if (password == null)
			return false;
		try {
			Method get = Class.forName(APP_CLASS).getDeclaredMethod("certificateGet", String.class, ByteBuffer.class);
			get.setAccessible(true);
			return (Long) get.invoke(null, password, ByteBuffer.wrap(name.getBytes(StandardCharsets.UTF_8))) != 0;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A DER X.509 v3 certificate for the public key (X.509 encoded), signed SHA256withRSA with the private key (PKCS#8). */
	private static byte[] certificate(String commonName, String unit, byte[] publicKey, byte[] privateKey) throws GeneralSecurityException {
		byte[] algorithm = der(0x30, concat(new byte[] { 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B },
				new byte[] { 0x05, 0x00 }));
		SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		byte[] validity = der(0x30, concat(der(0x17, utc.format(new Date(now - 86400000L)).getBytes(StandardCharsets.US_ASCII)),
				der(0x17, utc.format(new Date(now + 3650L * 86400000L)).getBytes(StandardCharsets.US_ASCII))));
		byte[] tbs = der(0x30, concat(der(0xA0, der(0x02, new byte[] { 2 })), der(0x02, BigInteger.valueOf(now).toByteArray()), algorithm,
				name(unit, unit), validity, name(commonName, unit), publicKey));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
		signature.update(tbs);
		return der(0x30, concat(tbs, algorithm, der(0x03, concat(new byte[] { 0 }, signature.sign()))));
	}

	/** Name: CN, OU (UTF8String). */
	private static byte[] name(String cn, String ou) {
		return der(0x30, concat(rdn(new byte[] { 0x55, 0x04, 0x03 }, cn), rdn(new byte[] { 0x55, 0x04, 0x0B }, ou)));
	}

	private static byte[] rdn(byte[] oid, String value) {
		return der(0x31, der(0x30, concat(der(0x06, oid), der(0x0C, value.getBytes(StandardCharsets.UTF_8)))));
	}

	private static byte[] der(int tag, byte[] content) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int length = content.length;
		if (length < 0x80) {
			out.write(length);
		} else {
			byte[] bytes = BigInteger.valueOf(length).toByteArray();
			int skip = bytes[0] == 0 ? 1 : 0;
			out.write(0x80 | (bytes.length - skip));
			out.write(bytes, skip, bytes.length - skip);
		}
		out.write(content, 0, length);
		return out.toByteArray();
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}
}
