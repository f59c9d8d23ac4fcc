/*
 * Wraps a TLS socket to port 443 with blocking send and receive of raw bytes and a check that
 * waits for incoming data. connect creates the socket from a shared factory, completes the
 * handshake and checks the certificate against the host name before wrapping it. The constructor
 * then buffers the input stream and sets a 2-second read timeout. prepare waits up to a given
 * timeout for one byte without consuming it, and recv and send return -1 on any I/O failure.
 */
package net.drarefen.network;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.drarefen.tools.Keep;

@Keep
public class Mql5Socket {
    /**
     * Default read timeout in milliseconds, restored after each prepare call.
     */
    private static final int SO_TIMEOUT = 2 * 1000;
    private static final SSLSocketFactory sFactory;

    static {
        // Falls back to the platform's default factory if a TLS context cannot be created.
        SSLSocketFactory factory;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // default trust managers validate the server certificate chain
            sc.init(null, null, new SecureRandom());
            factory = sc.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        sFactory = factory;
    }

    private final SSLSocket mImpl;
    /**
     * The streams stay null if the constructor throws before assigning them; recv and send then
     * return -1.
     */
    private InputStream mInput = null;
    private OutputStream mOutput = null;

    private Mql5Socket(SSLSocket impl) {
        mImpl = impl;
        try {
            mInput = mImpl.getInputStream();
            // The buffered stream is needed for prepare, which relies on mark and reset.
            mInput = new BufferedInputStream(mInput);
            mOutput = mImpl.getOutputStream();
            mImpl.setSoTimeout(SO_TIMEOUT);
        } catch (IOException ignored) {
        }
    }

    @Keep
    @SuppressWarnings("unused")
    public static Mql5Socket connect(String hostName) {
        if (hostName == null) {
            return null;
        }

        try {
            // A trailing ":443" is removed, so "host:443" and "host" both connect to port 443; any
            // other port suffix stays part of the host name.
            String hostname = hostName.endsWith(":443") ? hostName.substring(0, hostName.length() - ":443".length()) : hostName;
            SSLSocket socket = (SSLSocket) sFactory.createSocket(hostname, 443);

            if (socket == null) {
                return null;
            }

            socket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
                public void handshakeCompleted(HandshakeCompletedEvent event) {
                }
            });

            // The handshake is forced here so that failures show up as an IOException and the
            // session is ready for host name checking.
            socket.startHandshake();

            // SSLSocket does not check that the certificate belongs to the host
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, socket.getSession())) {
                socket.close();
                return null;
            }

            return new Mql5Socket(socket);
        } catch (IOException ignored) {
        }
        return null;
    }

    @Keep
    public void close() {
        try {
            mImpl.close();
        } catch (IOException ignore) {
        }
    }

    @Keep
    public boolean prepare(int timeout) {
        // mark(1) lets reset give back the single byte read below, so prepare leaves the data in
        // the stream.
        mInput.mark(1);
        try {
            mImpl.setSoTimeout(timeout);
            // A timeout throws SocketTimeoutException, which the catch below handles; any result
            // other than 0 leads to reset and true.
            int len = mInput.read(new byte[1], 0, 1);
            mImpl.setSoTimeout(SO_TIMEOUT);
            if (len == 0) {
                return false;
            }
            mInput.reset();
            return true;
        } catch (IOException e) {
        }
        try {
            mImpl.setSoTimeout(SO_TIMEOUT);
        } catch (SocketException ignore) {
        }
        return false;
    }

    @Keep
    public int recv(byte[] buffer, int length) {
        try {
            if (mInput == null) {
                return -1;
            }

            int totalReaded = 0;

            // Loops until exactly length bytes arrive, since one read can return fewer; asking for
            // 100 with reads of 60 and then 40 returns 100. End of stream returns at once,
            // dropping the count read so far, and a read timeout returns -1.
            while (totalReaded < length) {
                int readed = mInput.read(buffer, totalReaded, length - totalReaded);

                if (readed <= 0) {
                    return readed;
                }

                totalReaded += readed;
            }

            return totalReaded;
        } catch (IOException e) {
        }
        return -1;
    }

    @Keep
    public int send(byte[] buffer, int length) {
        try {
            if (mOutput == null) {
                return -1;
            }

            // Writes the first length bytes and flushes them so they go out at once, then returns
            // length.
            mOutput.write(buffer, 0, length);
            mOutput.flush();
            return length;
        } catch (IOException e) {
        }
        return -1;
    }
}
