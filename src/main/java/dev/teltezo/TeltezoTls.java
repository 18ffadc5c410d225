/*
 * Runs TLS client and server sessions through an SSLEngine with no sockets, and keeps each session
 * or server SSLContext in a static map under a long handle. A client call builds trust from the
 * JSON config and starts the handshake. A server call builds an SSLContext from base64
 * certificates and a PKCS#8 key, and accept then creates server sessions from that context.
 * Callers then alternate step, which takes the received bytes and returns records to send plus
 * decrypted data, with write, which encrypts outgoing data; close or free drops the handle. Only
 * the map lookups are synchronized; a session's engine and buffers are not guarded, so calls on
 * one handle must not overlap.
 */
package dev.teltezo;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/** TLS on top of an {@link SSLEngine} that does no I/O of its own: the caller hands in the bytes
 *  received from the peer and gets back the bytes to send. Every entry point goes through
 *  {@link #call}: {@code arg} is the JSON config (a client handshake, a server context) and
 *  {@code h} the handle for every later call; the reply is a fresh handle or the encoded result
 *  of the operation. */
final class TeltezoTls {

    /**
     * Operation codes for call; any other value makes call throw IllegalArgumentException.
     */
    static final int
        CLIENT = 1,
        SERVER = 2,
        ACCEPT = 3,
        STEP = 4,
        WRITE = 5,
        CLOSE = 6,
        FREE = 7;

    /**
     * Holds per-connection state: netIn gathers received bytes in write mode across step calls,
     * appIn takes unwrapped plaintext and is emptied after each unwrap, and checkHost asks step to
     * verify host once done first becomes true.
     */
    private static final class Session {
        SSLEngine engine;
        ByteBuffer appIn;
        ByteBuffer netIn = ByteBuffer.allocate(64 * 1024);
        String host;
        boolean checkHost;
        boolean done;
    }

    /**
     * Holds both Session and SSLContext values, and call casts by operation code, so a context
     * handle passed to STEP throws ClassCastException.
     */
    private static final Map<Long, Object> handles = new HashMap<Long, Object>();
    /**
     * Handles start at 1 and are never reused in the process, so a removed handle stays invalid.
     */
    private static long next = 1;

    private static synchronized long put(Object o) {
        long h = next++;
        handles.put(h, o);
        return h;
    }

    private static synchronized Object get(long h) {
        Object o = handles.get(h);
        // Unknown or removed handles fail here, so the casts in call never see null.
        if (o == null) throw new IllegalStateException("no TLS handle " + h);
        return o;
    }

    private static synchronized void remove(long h) {
        handles.remove(h);
    }

    private static byte[] handle(long h) {
        // Encodes the handle as 8 big-endian bytes, the ByteBuffer default; handle 5 becomes seven
        // zero bytes followed by 5.
        return ByteBuffer.allocate(8).putLong(h).array();
    }

    static byte[] call(int op, long h, byte[] data, String arg) throws Exception {
        switch (op) {
            case CLIENT:
                return handle(client(new JSONObject(arg)));
            case SERVER:
                return handle(put(serverContext(new JSONObject(arg))));
            case ACCEPT:
                return handle(accept((SSLContext) get(h)));
            case STEP:
                return step((Session) get(h), data);
            case WRITE:
                return write((Session) get(h), data);
            case CLOSE: {
                Session s = (Session) get(h);
                // The handle is removed before close_notify is wrapped, so the session is
                // unreachable even if wrapping throws.
                remove(h);
                s.engine.closeOutbound();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // A single packet-sized buffer fits the one close_notify record that wrap produces
                // after closeOutbound.
                ByteBuffer dst = ByteBuffer.allocate(s.engine.getSession().getPacketBufferSize());
                try {
                    s.engine.wrap(ByteBuffer.allocate(0), dst);
                    ((Buffer) dst).flip();
                    out.write(dst.array(), 0, dst.limit());
                } catch (Exception e) {
                    // close_notify is best effort; an engine in any other state simply closes quiet
                }
                return out.toByteArray();
            }
            case FREE:
                // FREE drops a handle of either kind without closing its engine, and removing an
                // unknown handle is not an error.
                remove(h);
                return new byte[0];
            default:
                throw new IllegalArgumentException("bad TLS op " + op);
        }
    }

    private static long client(JSONObject cfg) throws Exception {
        String host = cfg.getString("host");
        // Accepted values are none, ca and ca-any-host; any other value, including the default
        // system, uses the platform's default trust store.
        String verify = cfg.optString("verify", "system");

        TrustManager[] trust;
        switch (verify) {
            case "none":
                trust = new TrustManager[] { new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String type) {}
                    public void checkServerTrusted(X509Certificate[] chain, String type) {}
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                }};
                break;
            case "ca":
            case "ca-any-host": {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with nulls creates an empty in-memory keystore that then holds only the
                // supplied CA certificates.
                ks.load(null, null);
                int i = 0;
                for (Certificate c : CertificateFactory.getInstance("X.509")
                        .generateCertificates(new ByteArrayInputStream(cfg.getString("ca").getBytes("UTF-8")))) {
                    ks.setCertificateEntry("ca" + i++, c);
                }
                // A CA string with no certificates would leave the trust store empty, so it is
                // rejected.
                if (i == 0) throw new IllegalArgumentException("no CERTIFICATE in the CA file");
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                trust = tmf.getTrustManagers();
                break;
            }
            default: {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null keystore makes the factory fall back to the platform's default trusted
                // certificates.
                tmf.init((KeyStore) null);
                trust = tmf.getTrustManagers();
                break;
            }
        }

        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, trust, null);

        Session s = new Session();
        // Host and port are advisory hints to the engine; port defaults to 443.
        s.engine = ctx.createSSLEngine(host, cfg.optInt("port", 443));
        s.engine.setUseClientMode(true);
        s.host = host;
        // Host-name checking runs only for system and ca, and takes place in step once the
        // handshake finishes.
        s.checkHost = verify.equals("system") || verify.equals("ca");
        s.appIn = ByteBuffer.allocate(s.engine.getSession().getApplicationBufferSize());
        // beginHandshake only starts the handshake; the first records come from the first step
        // call, which wraps for as long as the engine asks for it.
        s.engine.beginHandshake();
        return put(s);
    }

    private static SSLContext serverContext(JSONObject cfg) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        JSONArray pems = cfg.getJSONArray("certs");
        Certificate[] chain = new Certificate[pems.length()];
        for (int i = 0; i < chain.length; i++) {
            chain[i] = cf.generateCertificate(
                new ByteArrayInputStream(Base64.decode(pems.getString(i), Base64.DEFAULT)));
        }

        byte[] der = Base64.decode(cfg.getString("key"), Base64.DEFAULT);
        PrivateKey key;
        try {
            // The config does not give the key type, so RSA is tried first and EC is tried if that
            // fails; a key of neither type throws from the EC attempt.
            key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (Exception e) {
            key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
        }

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        // The same array both stores the key entry and unlocks it in kmf.init, so the two calls
        // must match.
        char[] password = "teltezo".toCharArray();
        ks.setKeyEntry("server", key, password, chain);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);

        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers select the platform defaults.
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static long accept(SSLContext ctx) throws Exception {
        Session s = new Session();
        // No peer host is given; each accept yields an independent session that shares the
        // context's key and chain.
        s.engine = ctx.createSSLEngine();
        s.engine.setUseClientMode(false);
        s.appIn = ByteBuffer.allocate(s.engine.getSession().getApplicationBufferSize());
        s.engine.beginHandshake();
        return put(s);
    }

    private static ByteBuffer grow(ByteBuffer buf, int needed) {
        // The new capacity is the larger of double the old capacity and the bytes held plus
        // needed; a 64 KiB buffer holding 60 KiB that must take 10 KiB more grows to 128 KiB.
        ByteBuffer g = ByteBuffer.allocate(Math.max(buf.capacity() * 2,
                buf.position() + needed));
        ((Buffer) buf).flip();
        // buf must be in write mode; flipping it copies its held bytes, so g comes back in write
        // mode positioned after them.
        g.put(buf);
        return g;
    }

    /** Advances whatever can progress: feeds [net] into the engine's inbound side, moves the
     *  available handshake/application traffic, and reports where the handshake stands. The reply
     *  is a flags byte (bit 0 = handshake done, bit 1 = closed), then the records to send, then
     *  the decrypted application bytes, each prefixed with its length. */
    private static byte[] step(Session s, byte[] net) throws Exception {
        if (net != null && net.length > 0) {
            // Growing keeps earlier unconsumed bytes, such as a partial record, ahead of the new
            // ones.
            if (s.netIn.remaining() < net.length) s.netIn = grow(s.netIn, net.length);
            s.netIn.put(net);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(); // records for the peer
        ByteArrayOutputStream app = new ByteArrayOutputStream(); // decrypted application bytes
        boolean closed = false;
        int packet = s.engine.getSession().getPacketBufferSize();

        // The bound ends a loop that never stops reporting progress; any remaining work waits for
        // the next step call.
        for (int i = 0; i < 10000; i++) {
            SSLEngineResult.HandshakeStatus hs = s.engine.getHandshakeStatus();
            if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = s.engine.getDelegatedTask()) != null) task.run();
                continue;
            }
            if (hs == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                ByteBuffer o = ByteBuffer.allocate(packet);
                SSLEngineResult r = s.engine.wrap(ByteBuffer.allocate(0), o);
                ((Buffer) o).flip();
                // The record is appended before the CLOSED check, so a final close_notify is still
                // returned to send.
                out.write(o.array(), 0, o.limit());
                if (r.getStatus() == SSLEngineResult.Status.CLOSED) {
                    closed = true;
                    break;
                }
                continue;
            }

            ((Buffer) s.netIn).flip();
            if (!s.netIn.hasRemaining()) {
                s.netIn.compact();
                break; // nothing left to feed the engine
            }
            SSLEngineResult r = s.engine.unwrap(s.netIn, s.appIn);
            s.netIn.compact();

            // An incomplete record stays in netIn until a later call adds the rest of its bytes.
            if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) break; // needs more bytes
            if (r.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                // Nothing was consumed on overflow, so the same input is unwrapped again into the
                // larger appIn.
                s.appIn = grow(s.appIn, s.engine.getSession().getApplicationBufferSize());
                continue;
            }

            ((Buffer) s.appIn).flip();
            // Plaintext is copied out and appIn cleared at once, so appIn never carries data
            // across calls.
            app.write(s.appIn.array(), 0, s.appIn.limit());
            ((Buffer) s.appIn).clear();

            if (r.getStatus() == SSLEngineResult.Status.CLOSED) {
                closed = true;
                break;
            }
            // Stops when an unwrap outside a handshake consumed and produced nothing; otherwise
            // the loop goes on to any further buffered records.
            if (r.bytesConsumed() == 0 && r.bytesProduced() == 0
                    && hs == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                break;
            }
        }

        SSLEngineResult.HandshakeStatus hs = s.engine.getHandshakeStatus();
        // done is set only once, the first time the engine reports no handshake in progress, which
        // is when the peer's session is available for the host check.
        if (!s.done && (hs == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING
                || hs == SSLEngineResult.HandshakeStatus.FINISHED)) {
            s.done = true;
            if (s.checkHost) {
                // A mismatch throws out of step after done is already true, so later step calls do
                // not repeat the check.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(s.host, s.engine.getSession())) {
                    throw new SSLPeerUnverifiedException("the certificate does not match host name "
                        + s.host);
                }
            }
        }

        byte[] netOut = out.toByteArray();
        byte[] appOut = app.toByteArray();
        // Integers are big-endian; for example, 300 bytes to send and 20 decrypted bytes make 1 +
        // 4 + 300 + 4 + 20 = 329 bytes.
        ByteBuffer msg = ByteBuffer.allocate(1 + 4 + netOut.length + 4 + appOut.length);
        // The flags byte is 1 for done, 2 for closed, or 3 for both.
        msg.put((byte) ((s.done ? 1 : 0) | (closed ? 2 : 0)));
        msg.putInt(netOut.length).put(netOut);
        msg.putInt(appOut.length).put(appOut);
        return msg.array();
    }

    private static byte[] write(Session s, byte[] plain) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Wraps until the engine has consumed all of plain, into a fresh packet-sized buffer each
        // time; an empty plain returns an empty array without calling wrap.
        ByteBuffer src = ByteBuffer.wrap(plain);
        int packet = s.engine.getSession().getPacketBufferSize();
        while (src.hasRemaining()) {
            ByteBuffer o = ByteBuffer.allocate(packet);
            SSLEngineResult r = s.engine.wrap(src, o);
            ((Buffer) o).flip();
            out.write(o.array(), 0, o.limit());
            if (r.getStatus() == SSLEngineResult.Status.CLOSED) {
                // A closed engine ends the write with an exception, and records wrapped earlier in
                // this call are not returned.
                throw new SSLException("the TLS connection is closed");
            }
        }
        return out.toByteArray();
    }
}
