package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/* RSA key exchange against the pinned server key. */
class PinnedKeyExchange extends af {
    final PinnedTlsClient owner;
    private aa cipher;
    private byte[] secret;

    PinnedKeyExchange(PinnedTlsClient owner, int state, Vector versions) {
        super(state, versions);
        this.owner = owner;
    }

    public void d() {
        owner.rejected = true;
        throw sneakyThrow(new IOException("TLS: missing certificate"));
    }

    public void a(aj certificate) {
        owner.a(certificate);
        dm key = new dm(1, PinnedTlsClient.getSecret(owner));
        if (key.c() != 2048) {
            /* only a 2048-bit key is accepted */
            owner.rejected = true;
            throw sneakyThrow(new IOException("TLS: unexpected RSA key"));
        }
        this.cipher = new aa(false, key, dm.a(65537L));
    }

    public void a(ak certificateRequest) {
        throw sneakyThrow(new IOException("TLS: client certificate not supported"));
    }

    public void a(bn authentication) {
        throw sneakyThrow(new IOException("TLS: client certificate not supported"));
    }

    /* Writes the client key exchange and keeps the pre-master secret it returns. */
    public void a(OutputStream output) throws bq {
        this.secret = cd.a(this.c, this.cipher, output);
    }

    public byte[] e() {
        if (this.secret == null) {
            throw sneakyThrow(new IOException("TLS: missing secret"));
        }
        byte[] out = this.secret;
        this.secret = null;
        return out;
    }

    /* Throws a checked exception from methods whose superclass doesn't declare it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
