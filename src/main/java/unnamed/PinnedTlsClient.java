/*
 * Implements a TLS client that accepts a single setup: TLS 1.2 with TLS_RSA_WITH_AES_128_CBC_SHA,
 * no compression, no session resumption and a required extended master secret.
 * notifyServerCertificate compares a SHA-256 digest of the server's first certificate with the
 * stored 32-byte value. getKeyExchange then creates a PinnedKeyExchange that calls back into this
 * client for that check and for the pinned modulus. Any failed pin check sets rejected and throws
 * an IOException with a fixed message that ApiClient matches. Interface methods that cannot
 * declare IOException throw it through sneakyThrow.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.tls.AbstractTlsPeer;
import org.bouncycastle.crypto.tls.Certificate;
import org.bouncycastle.crypto.tls.CertificateRequest;
import org.bouncycastle.crypto.tls.CipherSuite;
import org.bouncycastle.crypto.tls.CompressionMethod;
import org.bouncycastle.crypto.tls.KeyExchangeAlgorithm;
import org.bouncycastle.crypto.tls.NewSessionTicket;
import org.bouncycastle.crypto.tls.ProtocolVersion;
import org.bouncycastle.crypto.tls.TlsAuthentication;
import org.bouncycastle.crypto.tls.TlsBlockCipher;
import org.bouncycastle.crypto.tls.TlsCipher;
import org.bouncycastle.crypto.tls.TlsClient;
import org.bouncycastle.crypto.tls.TlsClientContext;
import org.bouncycastle.crypto.tls.TlsCompression;
import org.bouncycastle.crypto.tls.TlsCredentials;
import org.bouncycastle.crypto.tls.TlsExtensionsUtils;
import org.bouncycastle.crypto.tls.TlsKeyExchange;
import org.bouncycastle.crypto.tls.TlsNullCompression;
import org.bouncycastle.crypto.tls.TlsSession;

/* TLS client that accepts only a server whose certificate hashes to the pinned value. */
final class PinnedTlsClient extends AbstractTlsPeer implements TlsAuthentication, TlsClient {
    /**
     * Set by this class and by PinnedKeyExchange whenever the server's certificate or key is
     * refused.
     */
    boolean rejected;
    private TlsClientContext context;
    private final byte[] certificateFingerprint;   /* 32-byte digest of the server certificate */
    private final byte[] publicKey;                /* RSA modulus of the server key */

    /**
     * The arrays are stored without copying. The fingerprint must have at least 32 bytes, because
     * the pin check reads indexes 0 to 31.
     */
    PinnedTlsClient(byte[] certificateFingerprint, byte[] publicKey) {
        this.certificateFingerprint = certificateFingerprint;
        this.publicKey = publicKey;
    }

    public void init(TlsClientContext context) {
        this.context = context;
    }

    /**
     * No session is resumed, so each connection does a full handshake.
     */
    public TlsSession getSessionToResume() {
        return null;
    }

    /* a single protocol version is offered and accepted */
    public ProtocolVersion getClientHelloRecordLayerVersion() {
        // Both the record-layer version and the offered version are TLS 1.2, and
        // notifyServerVersion refuses anything else.
        return ProtocolVersion.TLSv12;
    }

    public ProtocolVersion getClientVersion() {
        return ProtocolVersion.TLSv12;
    }

    public boolean isFallback() {
        return false;
    }

    /**
     * This is the only suite offered, and it matches the AES-128-CBC with SHA-1 cipher built in
     * getCipher.
     */
    public int[] getCipherSuites() {
        return new int[]{
                      CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA
                };
    }

    /* no compression */
    public short[] getCompressionMethods() {
        return new short[]{CompressionMethod._null};
    }

    public Hashtable getClientExtensions() {
        Hashtable extensions = new Hashtable();
        // The extended master secret is requested here, and processServerExtensions throws unless
        // the server echoes it.
        TlsExtensionsUtils.addExtendedMasterSecretExtension(extensions);
        return extensions;
    }

    public void notifyServerVersion(ProtocolVersion version) {
        // Any version other than TLS 1.2 aborts the handshake.
        if (!ProtocolVersion.TLSv12.equals(version)) {
            throw sneakyThrow(new IOException("TLS: unsupported version"));
        }
    }

    public void notifySessionID(byte[] sessionId) {
    }

    public void notifySelectedCipherSuite(int cipherSuite) {
    }

    public void notifySelectedCompressionMethod(short compressionMethod) {
    }

    public void processServerExtensions(Hashtable extensions) throws IOException {
        /* the server must confirm the extended master secret */
        if (!TlsExtensionsUtils.hasExtendedMasterSecretExtension(extensions)) {
            // Without EMS support the handshake fails with this message, which does not count as a
            // key mismatch.
            throw sneakyThrow(new IOException("TLS: server has no EMS"));
        }
    }

    public void processServerSupplementalData(Vector serverSupplementalData) {
        // Any supplemental data from the server aborts the handshake. Null means none was sent.
        if (serverSupplementalData != null) {
            throw sneakyThrow(new IOException("TLS: unexpected extensions"));
        }
    }

    public Vector getClientSupplementalData() {
        return null;
    }

    public void notifyNewSessionTicket(NewSessionTicket newSessionTicket) {
    }

    public TlsCompression getCompression() {
        return new TlsNullCompression();
    }

    public TlsCipher getCipher() throws IOException {
        // AES in CBC mode for each direction, with SHA-1 MACs. The 16 is the AES-128 key size.
        return new TlsBlockCipher(context, new CBCBlockCipher(new AESEngine()), new CBCBlockCipher(new AESEngine()),
                new SHA1Digest(), new SHA1Digest(), 16);
    }

    public TlsAuthentication getAuthentication() {
        // This object also serves as the TlsAuthentication, so the certificate check below runs
        // inside the handshake.
        return this;
    }

    /* no client certificates */
    public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) {
        throw sneakyThrow(new IOException("TLS: client certificate not supported"));
    }

    /* Certificate pin check: the digest of the server's first certificate
     * must equal the pinned value. */
    public void notifyServerCertificate(Certificate serverCertificate) throws IOException {
        // An empty chain sets rejected and gives the same message as a skipped certificate.
        if (serverCertificate.isEmpty()) {  /* empty chain -> no certificate */
            this.rejected = true;
            throw sneakyThrow(new IOException("TLS: missing certificate"));
        }
        // Only the first certificate in the chain is hashed, over its DER encoding.
        byte[] leaf = serverCertificate.getCertificateAt(0).getEncoded();
        SHA256Digest digest = new SHA256Digest();
        digest.update(leaf, 0, leaf.length);
        byte[] actual = new byte[32];
        digest.doFinal(actual, 0);
        int diff = 0;
        // Every byte pair is XORed into diff before deciding, so the loop always makes 32
        // comparisons whatever the first difference is.
        for (int i = 0; i < 32; i++) {
            diff |= actual[i] ^ certificateFingerprint[i];
        }
        // Any differing byte leaves diff non-zero. This is one of the messages ApiClient treats as
        // a key mismatch.
        if (diff != 0) {
            this.rejected = true;
            throw sneakyThrow(new IOException("TLS: server key does not match"));
        }
    }

    public TlsKeyExchange getKeyExchange() {
        // A new key exchange per handshake, with no signature algorithm list, since RSA key
        // exchange signs nothing.
        return new PinnedKeyExchange(this, KeyExchangeAlgorithm.RSA, null);
    }

    static byte[] getPublicKey(PinnedTlsClient client) {
        // Static accessor used by PinnedKeyExchange to read the pinned modulus.
        return client.publicKey;
    }

    /* Throws a checked exception from methods whose interface doesn't declare it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException, letting the IOException pass through methods that do
        // not declare it.
        throw (T) thrown;
    }
}
