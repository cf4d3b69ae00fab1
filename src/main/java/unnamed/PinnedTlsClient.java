package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/* TLS client that accepts only a server whose certificate hashes to the pinned value. */
final class PinnedTlsClient extends ag implements be, bh {
    boolean rejected;
    private bi context;
    private final byte[] pinnedKey;   /* 32-byte digest of the server certificate */
    private final byte[] secret;      /* RSA modulus of the server key */

    PinnedTlsClient(byte[] pinnedKey, byte[] secret) {
        this.pinnedKey = pinnedKey;
        this.secret = secret;
    }

    public void a(bi context) {
        this.context = context;
    }

    public ce c() {
        return null;
    }

    /* a single protocol version is offered and accepted */
    public au d() {
        return au.d;
    }

    public au e() {
        return au.d;
    }

    public boolean f() {
        return false;
    }

    public int[] g() {
        return new int[]{
                      0x002F /* TLS_RSA_WITH_AES_128_CBC_SHA */
                };
    }

    /* no compression */
    public short[] h() {
        return new short[]{0};
    }

    public Hashtable i() {
        Hashtable extensions = new Hashtable();
        bp.a(extensions);
        return extensions;
    }

    public void a(au version) {
        if (!au.d.b(version)) {
            throw sneakyThrow(new IOException("TLS: unsupported version"));
        }
    }

    public void a(byte[] sessionId) {
    }

    public void a(int cipherSuite) {
    }

    public void a(short compressionMethod) {
    }

    public void a(Hashtable extensions) throws bq {
        /* the server must confirm the extended master secret */
        if (!bp.d(extensions)) {
            throw sneakyThrow(new IOException("TLS: server has no EMS"));
        }
    }

    public void a(Vector extensions) {
        if (extensions != null) {
            throw sneakyThrow(new IOException("TLS: unexpected extensions"));
        }
    }

    public Vector l() {
        return null;
    }

    public void a(at supplementalData) {
    }

    public bl m() {
        return new by();
    }

    public bg n() throws bq {
        return new bf(context, new v(new r()), new v(new r()),
                new o(), new o(), 16);
    }

    public be k() {
        return this;
    }

    /* no client certificates */
    public bn a(ak certificateRequest) {
        throw sneakyThrow(new IOException("TLS: client certificate not supported"));
    }

    /* Certificate pin check: the digest of the server's first certificate
     * must equal the pinned value. */
    public void a(aj serverCertificate) {
        if (serverCertificate.a()) {  /* empty chain -> no certificate */
            this.rejected = true;
            throw sneakyThrow(new IOException("TLS: missing certificate"));
        }
        byte[] leaf = serverCertificate.a(0);
        p digest = new p();
        digest.a(leaf, 0, leaf.length);
        byte[] actual = new byte[32];
        digest.a(actual, 0);
        int diff = 0;
        for (int i = 0; i < 32; i++) {
            diff |= actual[i] ^ pinnedKey[i];
        }
        if (diff != 0) {
            this.rejected = true;
            throw sneakyThrow(new IOException("TLS: server key does not match"));
        }
    }

    public bu j() {
        return new PinnedKeyExchange(this, 1, null);
    }

    static byte[] getSecret(PinnedTlsClient client) {
        return client.secret;
    }

    /* Throws a checked exception from methods whose interface doesn't declare it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
