package unnamed;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Delegates to the trust managers built from the given key store. If they reject the chain, it
 * retries with the chain reordered leaf-first. Otherwise it accepts a chain holding a certificate
 * stored in that key store, when the certificates below that one form a valid path up to it.
 */
public final class PinningTrustManager implements X509TrustManager {
    private final KeyStore keyStore;
    private final TrustManager[] trustManagers;
    private static final byte[] encoded = {104, 108, 5, -113, 22, -8, -22};

    public PinningTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        this.keyStore = keyStore;
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(decode().intern());
        // Initialising with the key store makes its certificates the trust anchors of the
        // delegates.
        tmf.init(keyStore);
        this.trustManagers = tmf.getTrustManagers();
    }

    @Override // javax.net.ssl.X509TrustManager
    public final X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    @Override // javax.net.ssl.X509TrustManager
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    @Override // javax.net.ssl.X509TrustManager
    public final void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        try {
            // Every delegate must accept. The first rejection jumps to the fallback below.
            for (int i = 0; i < trustManagers.length; i++) {
                ((X509TrustManager) trustManagers[i]).checkServerTrusted(certs, authType);
            }
        } catch (CertificateException trustManagerE) {
            try {
                // Reorder the chain from leaf to root and retry, or accept it if it contains a pinned certificate
                X509Certificate[] orderedCerts = new X509Certificate[certs.length];
                List<X509Certificate> notYetOrdered = Arrays.asList(certs);
                // orderedCerts fills from the last slot: the top certificate goes last, then each
                // one it issued one slot lower, so the leaf ends at index 0.
                int currentIndex = certs.length - 1;
                X509Certificate toOrder = null;
                Iterator<X509Certificate> it = notYetOrdered.iterator();
                while (it.hasNext()) {
                    X509Certificate current = it.next();
                    X509Certificate currentParentCandidate = null;
                    for (X509Certificate candidate : notYetOrdered) {
                        if (candidate.getSubjectDN().equals(current.getIssuerDN())) {
                            currentParentCandidate = candidate;
                            break;
                        }
                    }
                    // A certificate whose issuer is not in the chain, or that issued itself, is
                    // taken as the top.
                    if (currentParentCandidate == null || currentParentCandidate.equals(current)) {
                        toOrder = current;
                        break;
                    }
                }
                orderedCerts[currentIndex] = toOrder;
                X509Certificate issued = toOrder;
                while (true) {
                    X509Certificate issuer = issued;
                    Iterator<X509Certificate> issuedIterator = notYetOrdered.iterator();
                    issued = null;
                    while (true) {
                        if (!issuedIterator.hasNext()) {
                            break;
                        }
                        X509Certificate issuedCandidate = issuedIterator.next();
                        if (issuedCandidate.getIssuerDN().equals(issuer.getSubjectDN()) && !issuedCandidate.equals(issuer)) {
                            issued = issuedCandidate;
                            break;
                        }
                    }
                    // Stops when nothing in the chain was issued by the current certificate, or
                    // when slot 0 is reached.
                    if (issued == null || currentIndex <= 0) {
                        break;
                    }
                    currentIndex--;
                    orderedCerts[currentIndex] = issued;
                }
                if (!Arrays.equals(certs, orderedCerts)) {
                    checkServerTrusted(orderedCerts, authType);
                } else {
                    for (int i = 0; i < orderedCerts.length; i++) {
                        // A certificate the key store has an alias for counts as pinned. i is the
                        // first such position from the leaf.
                        if (this.keyStore.getCertificateAlias(orderedCerts[i]) != null) {
                            // Every certificate below the pinned one must be in its validity period
                            // and signed by its issuer, and each one above the leaf must be a CA that
                            // may sign certificates, with room in its path length for those below.
                            for (int k = 0; k < i; k++) {
                                orderedCerts[k].checkValidity();
                                boolean[] keyUsage = orderedCerts[k].getKeyUsage();
                                if (k > 0 && (orderedCerts[k].getBasicConstraints() < k - 1 || (keyUsage != null && !keyUsage[5]))) {
                                    throw trustManagerE;
                                }
                                orderedCerts[k].verify(orderedCerts[k + 1].getPublicKey());
                            }
                            return;
                        }
                    }
                    throw trustManagerE;
                }
            } catch (Exception e) {
                // Any failure in the fallback, including a failed signature check, surfaces as the
                // delegates' original exception.
                throw trustManagerE;
            }
        }
    }

    // Decodes an obfuscated string from the encoded table.
    private static String decode() {
        int pos = 0;
        int index = 4;
        int value = 0;
        value += 88;
        byte[] data = encoded;
        byte[] out = new byte[4];
        while (true) {
            out[pos++] = (byte) value;
            if (pos == 4) {
                return new String(out, 0);
            }
            value = value - data[index] - 13;
            index++;
        }
    }
}
