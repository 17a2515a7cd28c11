/*
 * Wraps another X509TrustManager and passes client checks and the accepted issuers straight
 * through to it. Server checks also go to the wrapped manager first. Only when that check fails
 * with a validity period error is the chain validated a second time by AppUtils, against trust
 * anchors built from the wrapped manager's accepted issuers.
 */
package tls;

import app.utils.AppUtils;

import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

/**
 * The platform trust manager, with one addition: a server chain rejected only because the device
 * clock lies outside its validity period (TV boxes often boot with a wrong date) is checked again
 * against the platform's trust anchors at a date when every certificate of the chain is valid.
 */
public final class ClockTolerantTrustManager implements X509TrustManager {
    public final X509TrustManager platform;

    public ClockTolerantTrustManager(X509TrustManager platform) {
        this.platform = platform;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            platform.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            // Any other failure, such as an unknown issuer, is rethrown unchanged, so only a date
            // failure leads to the second check.
            if (!AppUtils.isValidityPeriodError(e)) {
                throw e;
            }
            // The anchors are rebuilt on every such failure, one per accepted issuer, with no name
            // constraints (null).
            Set<TrustAnchor> anchors = new HashSet<>();
            for (X509Certificate issuer : platform.getAcceptedIssuers()) {
                anchors.add(new TrustAnchor(issuer, null));
            }
            // If validateChain returns normally, the chain is accepted and the first exception is
            // not rethrown.
            AppUtils.validateChain(chain, anchors);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platform.getAcceptedIssuers();
    }
}
