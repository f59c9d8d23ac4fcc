/*
 * Keeps signing certificates and their RSA private keys in an in-memory list that is mirrored to a
 * binary file. Every public method is synchronized over the same entry list and unlocked-key map,
 * and the private helpers run under that lock. A key can be used by sign only after read, store or
 * importStream has unlocked it with the right password. Removing an entry also forgets its
 * unlocked key, and each change rewrites the whole file.
 */
package net.drarefen.transaction.terminal;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.drarefen.tools.Journal;
import net.drarefen.transaction.types.CertificateInfo;
import net.drarefen.ui.Publisher;

/**
 * Certificate base kept in one file (keys.dat): each entry is a named certificate with its RSA
 * private key, the key encrypted with the certificate password (AES-GCM, key from PBKDF2). An
 * entry is identified by the hex form of its 64-bit id (the first 8 bytes of the SHA-256 of the
 * certificate). A key is unlocked by the password when it is stored or read, and stays unlocked
 * in memory for signing. Changes are saved at once and announced with event 1012.
 */
class CertBase {
    /**
     * The PBKDF2 iteration count is not saved with the entries, so changing it makes the keys
     * already in an existing file impossible to decrypt.
     */
    private static final int ITERATIONS = 10000;

    /**
     * One certificate record as written to the file; the private key exists here only in encrypted
     * form.
     */
    private static class Entry {
        String name;
        /**
         * Taken from the file as stored; it is not recomputed from the certificate on load.
         */
        long id;
        X509Certificate certificate;
        /**
         * Random values created anew on every add: a 16-byte PBKDF2 salt here and a 12-byte GCM
         * nonce on the next line.
         */
        byte[] salt;
        byte[] iv;
        /**
         * AES-GCM ciphertext of the PKCS#8 key bytes, with the 128-bit tag appended.
         */
        byte[] encryptedKey;
    }

    private final String path;
    /**
     * Kept in insertion order; a replaced entry moves to the end.
     */
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Decrypted keys by entry id, held in memory only and never written by save.
     */
    private final Map<Long, PrivateKey> unlocked = new HashMap<>();

    /**
     * A null path keeps the base in memory only.
     */
    CertBase(final String path) {
        this.path = path;
        // A missing file leaves the base empty; a damaged file keeps the entries that were read
        // before the error.
        load();
    }

    /**
     * Signs data with SHA1withRSA using the unlocked key of the certificate named certName (or,
     * failing that, with id signHash). The signature is returned in reversed byte order, the order
     * certificateValidate reads. Null if there is no such certificate or its key is locked.
     */
    synchronized byte[] sign(final long signHash, final String certName, final byte[] data) {
        // The name takes precedence: signHash is used only when no entry has that name.
        Entry entry = findByName(certName);
        if (entry == null)
            entry = findById(signHash);
        PrivateKey key = entry == null ? null : unlocked.get(entry.id);
        if (key == null || data == null)
            return null;
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            signature.update(data);
            byte[] sign = signature.sign();
            byte[] result = new byte[sign.length];
            // Example: signature bytes 01 02 03 are returned as 03 02 01, in a new array of the
            // same length.
            for (int i = 0; i < sign.length; i++)
                result[sign.length - i - 1] = sign[i];
            return result;
        } catch (GeneralSecurityException exc) {
            Journal.add("Terminal", "Can't sign data: %1$s", exc.getMessage());
        }
        return null;
    }

    synchronized X509Certificate getCertificate(final String hexId) {
        // Long.toHexString is unsigned, lower case and has no leading zeros, so a negative id
        // gives 16 digits and hexId must be in exactly that form to match.
        for (Entry entry : entries)
            if (Long.toHexString(entry.id).equals(hexId))
                return entry.certificate;
        return null;
    }

    /**
     * Removes the certificate with that id if the password opens its key.
     */
    synchronized boolean removeById(final long id, final String password) {
        Entry entry = findById(id);
        // A wrong password fails the GCM tag check, so the entry stays in place.
        if (entry == null || decryptKey(entry, password) == null)
            return false;
        removeEntry(entry);
        return true;
    }

    /**
     * Unlocks the key of the certificate whose name is in the buffer (UTF-8, trailing zeros
     * ignored). Returns its id, or 0 if there is no such certificate or the password is wrong.
     */
    synchronized long read(final String password, final ByteBuffer name) {
        if (name == null)
            return 0;
        // Copies through a duplicate so the caller's buffer position is left unchanged; for
        // example, the bytes "Demo\0\0" give the name "Demo".
        byte[] bytes = new byte[name.remaining()];
        name.duplicate().get(bytes);
        int length = bytes.length;
        while (length > 0 && bytes[length - 1] == 0)
            length--;
        Entry entry = findByName(new String(bytes, 0, length, StandardCharsets.UTF_8));
        if (entry == null)
            return 0;
        PrivateKey key = decryptKey(entry, password);
        if (key == null)
            return 0;
        // The key stays unlocked until its entry is removed.
        unlocked.put(entry.id, key);
        return entry.id;
    }

    /**
     * Stores a certificate with its private key (PKCS#8) under its hex id, encrypted with the
     * password; an entry with the same id is replaced. Returns the id, or 0 on failure.
     */
    synchronized long store(final String password, final X509Certificate certificate, final byte[] key) {
        if (key == null)
            return 0;
        try {
            // A key that is not RSA PKCS#8 is rejected here, before anything is saved.
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
            long id = certificateId(certificate);
            // The name is the hex id, so storing the same certificate again replaces its entry and
            // re-encrypts the key with the new password.
            return addEntry(Long.toHexString(id), certificate, privateKey, password) ? id : 0;
        } catch (GeneralSecurityException exc) {
            Journal.add("Terminal", "Can't store certificate: %1$s", exc.getMessage());
        }
        return 0;
    }

    synchronized boolean remove(final String name) {
        Entry entry = findByName(name);
        if (entry == null)
            return false;
        removeEntry(entry);
        return true;
    }

    /**
     * Writes the named certificate and its key as PKCS#12 protected by the password, which must be
     * the certificate password.
     */
    synchronized boolean export(final OutputStream out, final String password, final String name) throws
        TerminalCertificates.CertificateExportException {
        Entry entry = findByName(name);
        // A missing entry or a null password returns false, but a wrong password throws, so
        // callers can tell the two cases apart.
        if (entry == null || password == null)
            return false;
        PrivateKey key = decryptKey(entry, password);
        if (key == null)
            throw new TerminalCertificates.CertificateExportException();
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            // Loading with nulls creates an empty in-memory key store that then receives the
            // single entry.
            store.load(null, null);
            store.setKeyEntry(name, key, password.toCharArray(), new Certificate[]{entry.certificate});
            // Both the key entry and the whole store are protected by the certificate password.
            store.store(out, password.toCharArray());
            out.flush();
            return true;
        } catch (GeneralSecurityException | IOException exc) {
            Journal.add("Terminal", "Can't export certificate: %1$s", exc.getMessage());
        }
        return false;
    }

    synchronized boolean list(final List<CertificateInfo> array) {
        // Appends to the caller's list without clearing it, and always reports success.
        for (Entry entry : entries)
            array.add(new CertificateInfo(entry.name, entry.certificate));
        return true;
    }

    /**
     * Imports the key and first certificate of the alias name from a PKCS#12 stream opened with
     * the password, stored under that name with the same password.
     */
    synchronized boolean importStream(final InputStream in, final String password, final String name) {
        if (in == null || password == null || name == null)
            return false;
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password.toCharArray());
            Key key = store.getKey(name, password.toCharArray());
            // Only the first certificate of the chain is stored; the rest are not kept.
            Certificate[] chain = store.getCertificateChain(name);
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0)
                return false;
            return addEntry(name, (X509Certificate) chain[0], (PrivateKey) key, password);
        } catch (GeneralSecurityException | IOException exc) {
            Journal.add("Terminal", "Can't import certificate: %1$s", exc.getMessage());
        }
        return false;
    }

    private Entry findByName(final String name) {
        for (Entry entry : entries)
            if (entry.name.equals(name))
                return entry;
        return null;
    }

    private Entry findById(final long id) {
        for (Entry entry : entries)
            if (entry.id == id)
                return entry;
        return null;
    }

    private static long certificateId(final X509Certificate certificate) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        // Reads the first 8 digest bytes big-endian, so an id can be negative.
        return ByteBuffer.wrap(digest).getLong();
    }

    private boolean addEntry(final String name, final X509Certificate certificate, final PrivateKey key,
        final String password) throws GeneralSecurityException {
        if (password == null)
            return false;
        Entry entry = new Entry();
        entry.name = name;
        entry.id = certificateId(certificate);
        entry.certificate = certificate;
        // A new salt and nonce on every add mean that storing the same key with the same password
        // again gives different ciphertext.
        entry.salt = new byte[16];
        entry.iv = new byte[12];
        SecureRandom random = new SecureRandom();
        random.nextBytes(entry.salt);
        random.nextBytes(entry.iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, passwordKey(password, entry.salt), new GCMParameterSpec(128, entry.iv));
        entry.encryptedKey = cipher.doFinal(key.getEncoded());
        // An existing entry with the same name, or failing that with the same id, is replaced;
        // only one old entry is removed even if the name and the id match different entries.
        Entry old = findByName(name);
        if (old == null)
            old = findById(entry.id);
        if (old != null)
            entries.remove(old);
        entries.add(entry);
        // A newly added key is unlocked at once, so sign works without a separate read.
        unlocked.put(entry.id, key);
        // A failed write is only logged; the entry still stays in memory and true is returned.
        save();
        return true;
    }

    private void removeEntry(final Entry entry) {
        entries.remove(entry);
        // Forgetting the unlocked key means the removed certificate can no longer sign.
        unlocked.remove(entry.id);
        save();
    }

    /**
     * Returns the private key of the entry, or null if the password does not open it.
     */
    private static PrivateKey decryptKey(final Entry entry, final String password) {
        // Any failure, including a wrong password (tag mismatch) or a non-RSA key, returns null
        // without logging.
        if (password == null)
            return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, passwordKey(password, entry.salt), new GCMParameterSpec(128, entry.iv));
            byte[] key = cipher.doFinal(entry.encryptedKey);
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
        } catch (GeneralSecurityException exc) {
            return null;
        }
    }

    private static SecretKeySpec passwordKey(final String password, final byte[] salt) throws GeneralSecurityException {
        // Gives a 256-bit AES key; the same password and salt always give the same key, which is
        // how decryptKey recovers the key used by addEntry.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    /**
     * File layout: entry count, then per entry the name (UTF), id, and certificate, salt, iv and
     * encrypted key each as length and bytes.
     */
    private void load() {
        // A null path or a missing file starts with an empty base.
        if (path == null || !new File(path).exists())
            return;
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            CertificateFactory factory = CertificateFactory.getInstance("X509");
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                Entry entry = new Entry();
                entry.name = in.readUTF();
                entry.id = in.readLong();
                entry.certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(readBytes(in)));
                entry.salt = readBytes(in);
                entry.iv = readBytes(in);
                entry.encryptedKey = readBytes(in);
                entries.add(entry);
            }
        } catch (GeneralSecurityException | IOException exc) {
            Journal.add("Terminal", "Can't read certificates base: %1$s", exc.getMessage());
        }
    }

    /**
     * Rewrites the whole file from the list each time; entries are never appended.
     */
    private void save() {
        if (path != null) {
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
                out.writeInt(entries.size());
                for (Entry entry : entries) {
                    out.writeUTF(entry.name);
                    out.writeLong(entry.id);
                    writeBytes(out, entry.certificate.getEncoded());
                    writeBytes(out, entry.salt);
                    writeBytes(out, entry.iv);
                    writeBytes(out, entry.encryptedKey);
                }
            } catch (GeneralSecurityException | IOException exc) {
                Journal.add("Terminal", "Can't write certificates base: %1$s", exc.getMessage());
            }
        }
        // Published even without a path or after a failed write, so listeners refresh on every
        // change.
        Publisher.publish(1012);
    }

    private static byte[] readBytes(final DataInputStream in) throws IOException {
        // The 4-byte length comes before the bytes; a truncated file ends in an EOFException,
        // which load catches.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    private static void writeBytes(final DataOutputStream out, final byte[] bytes) throws IOException {
        // The same layout that readBytes expects: a 4-byte length, then the raw bytes.
        out.writeInt(bytes.length);
        out.write(bytes);
    }
}
