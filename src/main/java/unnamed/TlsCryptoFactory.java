/*
 * Reads the whole resource named by TlsConnector.SEED_RESOURCE and feeds it to a new SecureRandom.
 * A jar without that resource makes createRandom throw IOException, so no randomness can be made
 * without the seed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

/* Randomness for the TLS handshake. */
final class TlsCryptoFactory {
    /* A SecureRandom seeded from the jar's per-installation seed. */
    static SecureRandom createRandom() throws IOException {
        InputStream in = TlsCryptoFactory.class.getResourceAsStream(TlsConnector.SEED_RESOURCE);
        if (in == null) {
            throw new IOException("TLS: missing random seed");
        }
        try {
            ByteArrayOutputStream seed = new ByteArrayOutputStream();
            // Reads one byte at a time until read returns -1, so the seed is taken whole, whatever
            // its length.
            for (int b = in.read(); b >= 0; b = in.read()) {
                seed.write(b);
            }
            SecureRandom random = new SecureRandom();
            random.setSeed(seed.toByteArray());
            return random;
        } finally {
            in.close();
        }
    }
}
