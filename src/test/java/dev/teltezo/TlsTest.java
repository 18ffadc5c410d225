/*
 * Tests TeltezoTls, whose single call takes an operation code, a handle, bytes and a JSON config.
 * SERVER and CLIENT take configs. ACCEPT opens a session on a server handle, and each returns a
 * new handle as an 8-byte reply. STEP feeds peer records in and returns flags, records to send and
 * decrypted data. WRITE and CLOSE return records for the peer, and FREE releases a handle. The
 * tests pump records between two sessions in memory, with no socket.
 */
package dev.teltezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TlsTest extends Host {
    private static String resource(String name) throws IOException {
        try (InputStream input = TlsTest.class.getResourceAsStream(name)) {
            return new String(input.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    /** The base64 body of a PEM file: DER for a certificate, PKCS#8 for a key. */
    private static String base64(String name) throws IOException {
        // Drops the armour lines and all whitespace, leaving only the base64 text.
        return resource(name).replaceAll("-----[^-]+-----|\\s", "");
    }

    private static long handle(byte[] reply) {
        // ByteBuffer reads big-endian, so the handle is the reply's first eight bytes in that
        // order.
        return ByteBuffer.wrap(reply).getLong();
    }

    /** One STEP: {flags, records for the peer, application bytes}. */
    private static byte[][] step(long session, byte[] net) throws Exception {
        ByteBuffer reply = ByteBuffer.wrap(TeltezoTls.call(TeltezoTls.STEP, session, net, null));
        // STEP's reply holds one flag byte, then a 4-byte length and that many record bytes, then
        // a 4-byte length and the application bytes.
        byte[] flags = {reply.get()}, records = new byte[reply.getInt()];
        reply.get(records);
        byte[] app = new byte[reply.getInt()];
        reply.get(app);
        return new byte[][] {flags, records, app};
    }

    private static long server(String key) throws Exception {
        // The server takes each certificate and its key as base64 DER and PKCS#8 bodies.
        JSONObject config = new JSONObject().put("certs", new JSONArray().put(base64(key + ".pem"))).put("key", base64(key + ".key"));
        return handle(TeltezoTls.call(TeltezoTls.SERVER, 0, null, config.toString()));
    }

    private static long accept(long server) throws Exception {
        return handle(TeltezoTls.call(TeltezoTls.ACCEPT, server, null, null));
    }

    private static long client(String host, String verify) throws Exception {
        // The client's trusted CA is the whole PEM text, armour included.
        JSONObject config = new JSONObject().put("host", host).put("verify", verify).put("ca", resource("ec.pem"));
        return handle(TeltezoTls.call(TeltezoTls.CLIENT, 0, null, config.toString()));
    }

    /** Runs the handshake between the two sessions until both are done. */
    private static void handshake(long client, long server) throws Exception {
        byte[] toClient = null;
        for (int round = 0; round < 10; round++) {
            // The client goes first with whatever the server last produced, null at the start. The
            // server then consumes the client's records in the same round.
            byte[][] c = step(client, toClient), s = step(server, c[1]);
            toClient = s[1];
            // Bit 1 of the flags means the handshake is done. Both sessions must set it and the
            // server must have nothing left for the client, within ten rounds.
            if ((c[0][0] & s[0][0] & 1) == 1 && toClient.length == 0) return;
        }
        fail("no handshake");
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void client() throws Exception {
        long server = server("ec"), client = client("localhost", "ca");
        long session = accept(server);
        handshake(client, session);
        byte[] ping = TeltezoTls.call(TeltezoTls.WRITE, client, bytes("ping"), null);
        assertArrayEquals(bytes("ping"), step(session, ping)[2]);
        byte[] pong = TeltezoTls.call(TeltezoTls.WRITE, session, bytes("pong"), null);
        assertArrayEquals(bytes("pong"), step(client, pong)[2]);
        byte[] close = TeltezoTls.call(TeltezoTls.CLOSE, client, null, null);
        // Feeding the close records to the peer sets bit 2 in its flags.
        assertEquals(2, step(session, close)[0][0] & 2);
    }

    @Test
    public void eachVerifyMode() throws Exception {
        long server = server("ec");
        // These modes accept a certificate whose host does not match.
        for (String[] mode : new String[][] {{"ca-any-host", "example.com"}, {"none", "example.com"}}) {
            handshake(client(mode[1], mode[0]), accept(server));
        }
        // "ca" rejects the mismatched host. "system" rejects even localhost, which "ca" accepts.
        // Both fail with SSLException during the handshake.
        for (String[] mode : new String[][] {{"ca", "example.com"}, {"system", "localhost"}}) {
            try {
                handshake(client(mode[1], mode[0]), accept(server));
                fail(mode[0] + " accepted " + mode[1]);
            } catch (SSLException expected) {
            }
        }
    }

    @Test
    public void rsaServerAndAFreedHandle() throws Exception {
        long server = server("rsa"), client = client("localhost", "none");
        long session = accept(server);
        handshake(client, session);
        // A freed handle no longer resolves: STEP throws IllegalStateException naming the missing
        // handle.
        TeltezoTls.call(TeltezoTls.FREE, session, null, null);
        try {
            step(session, null);
            fail("freed handle answered");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("no TLS handle"));
        }
    }
}
