/*
 * Runs the RSA key exchange for PinnedTlsClient. It first has the client check the certificate
 * pin, then encrypts the pre-master secret to the pinned RSA modulus rather than to a key read
 * from the certificate. Whenever a server-side check fails, it sets the owner's rejected flag and
 * throws an IOException, and ApiClient recognises some of these exact messages as a key mismatch.
 * Client certificates are refused in both places they could appear.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Vector;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.tls.AbstractTlsKeyExchange;
import org.bouncycastle.crypto.tls.Certificate;
import org.bouncycastle.crypto.tls.CertificateRequest;
import org.bouncycastle.crypto.tls.TlsCredentials;
import org.bouncycastle.crypto.tls.TlsRSAUtils;

/* RSA key exchange against the pinned server key. */
class PinnedKeyExchange extends AbstractTlsKeyExchange {
    final PinnedTlsClient owner;
    private RSAKeyParameters serverKey;
    private byte[] premasterSecret;

    PinnedKeyExchange(PinnedTlsClient owner, int keyExchange, Vector supportedSignatureAlgorithms) {
        super(keyExchange, supportedSignatureAlgorithms);
        this.owner = owner;
    }

    /**
     * A server that sends no certificate is refused with the same message as an empty chain in
     * PinnedTlsClient.
     */
    public void skipServerCredentials() {
        owner.rejected = true;
        throw sneakyThrow(new IOException("TLS: missing certificate"));
    }

    public void processServerCertificate(Certificate certificate) throws IOException {
        owner.notifyServerCertificate(certificate);
        // The pinned modulus is read as unsigned, so a 256-byte array with its top bit set has
        // exactly 2048 bits. A leading zero byte would make it shorter.
        BigInteger key = new BigInteger(1, PinnedTlsClient.getPublicKey(owner));
        if (key.bitLength() != 2048) {
            /* only a 2048-bit key is accepted */
            owner.rejected = true;
            throw sneakyThrow(new IOException("TLS: unexpected RSA key"));
        }
        // Uses the pinned modulus with public exponent 65537. Nothing from the received
        // certificate is used beyond the digest check.
        this.serverKey = new RSAKeyParameters(false, key, BigInteger.valueOf(65537L));
    }

    public void validateCertificateRequest(CertificateRequest certificateRequest) {
        throw sneakyThrow(new IOException("TLS: client certificate not supported"));
    }

    public void processClientCredentials(TlsCredentials clientCredentials) {
        throw sneakyThrow(new IOException("TLS: client certificate not supported"));
    }

    /* Writes the client key exchange and keeps the pre-master secret it returns. */
    public void generateClientKeyExchange(OutputStream output) throws IOException {
        // The secret is produced here and handed out once by generatePremasterSecret.
        this.premasterSecret = TlsRSAUtils.generateEncryptedPreMasterSecret(this.context, this.serverKey, output);
    }

    public byte[] generatePremasterSecret() {
        if (this.premasterSecret == null) {
            throw sneakyThrow(new IOException("TLS: missing secret"));
        }
        // The field is cleared after handing the secret out, so a second call throws "TLS: missing
        // secret".
        byte[] out = this.premasterSecret;
        this.premasterSecret = null;
        return out;
    }

    /* Throws a checked exception from methods whose superclass doesn't declare it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the checked exception escapes
        // undeclared. The return type lets callers write throw.
        throw (T) thrown;
    }
}
