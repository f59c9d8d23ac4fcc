/*
 * Manages the terminal's RSA key pair and a certificate store kept in a keys.dat file, and bridges
 * both to native code. generateKeys creates a key pair whose size comes from native code and hands
 * it over before connecting to the network. The static helpers find the current terminal through
 * Terminal.current() and then work on its CertBase. They return null, 0 or false when there is no
 * terminal or the input fails to parse. The public instance methods hand list, delete, import and
 * export straight to the same CertBase. certificateGetInfo reads a PKCS12 stream without touching
 * the store.
 */
package net.drarefen.transaction.terminal;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import net.drarefen.tools.ByteBufferInputStream;
import net.drarefen.tools.Checks;
import net.drarefen.tools.DeviceInfo;
import net.drarefen.tools.Journal;
import net.drarefen.tools.Keep;
import net.drarefen.transaction.types.CertificateInfo;
import net.drarefen.ui.Publisher;

/**
 * Mobile terminal certificates methods.
 */

@Keep
public abstract class TerminalCertificates extends TerminalNetwork {

    /**
     * Key-type codes compared with the value from getKeyType; any other code makes generateKeys do
     * nothing.
     */
    private static final int AUTH_RSA1024 = 1;
    private static final int AUTH_RSA2048 = 2;

    public static class CertificateExportException extends Exception {
    }

    private native void keysClose();

    public native void accountHasPassword(final boolean withPassword);

    public static native String certToken();

    private native int getKeyType();

    private native byte[] getCurrentKey();

    private native boolean setKeys(final String code, final byte[] publicKey, final byte[] privateKey);

    /**
     * Certificate store built once in the constructor and shared by every static helper through
     * Terminal.current().
     */
    private final CertBase _mCertBase;

    public TerminalCertificates(final Context context) {
        // The storage path is built by appending to the returned StringBuilder, so "keys.dat"
        // lands directly after whatever separator it ends with; with no storage path the store
        // gets a null file name.
        StringBuilder path = DeviceInfo.getStoragePath(context);
        if (path != null) {
            path.append("keys.dat");
        }
        _mCertBase = new CertBase(path == null ? null : path.toString());
    }

    /**
     * Generates a new RSA key pair of the configured size and connects
     */
    public void generateKeys(final String countryCode) {
        // Key generation runs only after the background-thread check, since RSA generation can
        // take a noticeable time.
        Checks.ensureBackgroundThread();
        try {
            int keyType = getKeyType();
            KeyPairGenerator generator;
            if (keyType == AUTH_RSA1024) {
                generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
            } else if (keyType == AUTH_RSA2048) {
                generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
            } else {
                return;
            }
            KeyPair pair = generator.genKeyPair();
            // An empty or null country code stops here after the pair is generated, so no keys are
            // set and no connection is made.
            if (pair == null || TextUtils.isEmpty(countryCode)) {
                return;
            }
            // The keys go to native code as their standard encodings (X.509 for the public key,
            // PKCS#8 for the private key); networkConnect runs only once native code accepts them.
            if (!setKeys(countryCode, pair.getPublic().getEncoded(), pair.getPrivate().getEncoded())) {
                Journal.add("Terminal", "Can't set current key pair");
                return;
            }
            networkConnect();
        } catch (NoSuchAlgorithmException exc) {
            Journal.add("Terminal", "Can't generate key pair: %1$s", exc.getMessage());
        }
    }

    /**
     * Sign data blob with certificate
     */
    @Keep
    private static byte[] certificateDataSign(final long signHash, final String certName, final byte[] data) {
        // Returns null when no terminal is current; otherwise the store signs the data with the
        // named certificate and the given hash.
        TerminalCertificates terminal = Terminal.current();
        if (terminal == null) {
            return null;
        }
        return terminal._mCertBase.sign(signHash, certName, data);
    }

    /**
     * Checks if certificate with specified hash exist
     */
    private static boolean certificateExist(final long certHash) {
        TerminalCertificates terminal = Terminal.current();
        if (terminal == null) {
            return false;
        }
        // The store key is the hash in unsigned hex, so 255 looks up "ff" and -1 looks up
        // "ffffffffffffffff".
        X509Certificate certificate = terminal._mCertBase.getCertificate(Long.toHexString(certHash));
        return certificate != null;
    }

    private static boolean certificatesDelete(final long certHash, final String password) {
        TerminalCertificates terminal = Terminal.current();
        // Short-circuit: with no current terminal the store is not touched and false is returned.
        return terminal != null && terminal._mCertBase.removeById(certHash, password);
    }

    /**
     * Gets certificate data by hash
     */
    @Keep
    private static byte[] certificateGet(final long certHash) {
        TerminalCertificates terminal = Terminal.current();
        if (terminal == null) {
            return null;
        }
        // Same hex lookup as certificateExist; a miss publishes message 1011 before returning
        // null.
        X509Certificate cert = terminal._mCertBase.getCertificate(Long.toHexString(certHash));
        if (cert == null) {
            // notify that the certificate is missing
            Publisher.publish(1011);
            return null;
        }
        try {
            // Returns the DER encoding; an encoding failure is logged and falls through to null.
            return cert.getEncoded();
        } catch (CertificateEncodingException exc) {
            Journal.add("Terminal", "Can't encode certificate: %1$s", exc.getMessage());
        }
        return null;
    }

    /**
     * Gets certificate by name with password
     */
    private static long certificateGet(final String password, final ByteBuffer name) {
        TerminalCertificates terminal = Terminal.current();
        if (terminal == null) {
            return 0;
        }
        // Returns 0 with no current terminal; otherwise the store's result for this password and
        // name.
        return terminal._mCertBase.read(password, name);
    }

    /**
     * Stores certificate
     *
     * @param data certificate
     */
    @Keep
    private static long certificateStore(final String pwd, final ByteBuffer data, final ByteBuffer prev) {
        TerminalCertificates terminal = Terminal.current();
        // A missing terminal, data or password gives 0; so does a failed parse below.
        if (terminal == null || data == null || pwd == null) {
            return 0;
        }
        ByteBufferInputStream inData = new ByteBufferInputStream(data); // Input stream for data
        X509Certificate saveCert;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X509");
            // The buffer is read as one X.509 certificate through a stream wrapper.
            saveCert = (X509Certificate) factory.generateCertificate(inData);
        } catch (CertificateException exc) {
            Journal.add("Terminal", "Certificate exception: %1$s", exc.getMessage());
            return 0;
        }
        // The current key is fetched before keysClose is called, and is then passed to the store
        // along with the password and certificate.
        byte[] key = terminal.getCurrentKey();
        terminal.keysClose();
        return terminal._mCertBase.store(pwd, saveCert, key);
    }

    /**
     * Checks certificate signature
     */
    private static boolean certificateValidate(final ByteBuffer data, final byte[] hash, final byte[] sign) {
        ByteBufferInputStream inData = new ByteBufferInputStream(data); // Input stream for data
        X509Certificate saveCert;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X509");
            // The certificate is parsed from the buffer only to get the public key used for
            // verification.
            saveCert = (X509Certificate) factory.generateCertificate(inData);
        } catch (CertificateException exc) {
            Journal.add("Terminal", "Certificate exception: %1$s", exc.getMessage());
            return false;
        }
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(saveCert);
            // The hash bytes are the message that was signed; SHA1withRSA hashes them again with
            // SHA-1 during verify.
            signature.update(hash);

            // signature arrives in reversed byte order
            byte[] signData = new byte[sign.length];
            // Builds a reversed copy and leaves the caller's array as it is: {0x01, 0x02, 0x03}
            // becomes {0x03, 0x02, 0x01}.
            for (int i = 0; i < sign.length; i++) {
                signData[sign.length - i - 1] = sign[i];
            }

            return signature.verify(signData);
        } catch (NoSuchAlgorithmException exc) {
            Journal.add("Terminal", "Can't obtain signature instance: %1$s", exc.getMessage());
        } catch (SignatureException exc) {
            Journal.add("Terminal", "Can't check signature: %1$s", exc.getMessage());
        } catch (InvalidKeyException exc) {
            Journal.add("Terminal", "Invalid key: %1$s", exc.getMessage());
        }
        // Every failure path returns false after logging.
        return false;
    }

    @Override
    protected boolean prepareConnection() {
        // Always true, so this layer adds no condition before a connection.
        return true;
    }

    /**
     * Deletes certificate by name
     */
    public boolean certificatesDelete(final String name) {
        return _mCertBase.remove(name);
    }

    /**
     * Exports certificate into stream
     */
    public boolean certificatesExport(final OutputStream outStream, final String password, final String name) throws
        CertificateExportException {
        return _mCertBase.export(outStream, password, name);
    }

    /**
     * Gets base certificates
     */
    public boolean certificatesGet(final List<CertificateInfo> array) {
        return _mCertBase.list(array);
    }

    /**
     * Imports certificates from stream
     */
    public boolean certificatesImport(final InputStream inStream, final String password, final String name) {
        return _mCertBase.importStream(inStream, password, name);
    }

    public boolean certificateGetInfo(final InputStream is, final String password, final List<CertificateInfo>
        aliasList) {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // A null password throws NullPointerException here, outside the caught exceptions.
            char[] pass = password.toCharArray();
            ks.load(is, pass);
            Enumeration<String> enumAliases = ks.aliases();
            while (enumAliases.hasMoreElements()) {
                String alias = enumAliases.nextElement();
                // Entries without a chain, or with an empty one, are skipped; for the rest only
                // the first certificate of the chain is reported.
                Certificate[] chain = ks.getCertificateChain(alias);
                if (chain != null && chain.length > 0) {
                    X509Certificate cert = (X509Certificate) chain[0];
                    CertificateInfo certificateInfo = new CertificateInfo(alias, cert);
                    aliasList.add(certificateInfo);
                }
            }
        } catch (KeyStoreException exc) {
            Journal.add("KeyStore", "Can't open storage: %1$s (%2$s)", exc.getMessage(), exc.getClass()
                .getSimpleName());
            return false;
        } catch (CertificateException exc) {
            Journal.add("KeyStore", "Can't load storage: %1$s (%2$s)", exc.getMessage(), exc.getClass()
                .getSimpleName());
            return false;
        } catch (NoSuchAlgorithmException exc) {
            Journal.add("KeyStore", "Can't load storage: %1$s (%2$s)", exc.getMessage(), exc.getClass()
                .getSimpleName());
            return false;
        } catch (IOException exc) {
            Journal.add("KeyStore", "Can't load storage: %1$s (%2$s)", exc.getMessage(), exc.getClass()
                .getSimpleName());
            return false;
        }
        // True even when no alias was added; the list is only appended to, never cleared.
        return true;
    }
}
