/*
 * Builds TLS socket factories that trust only certificates read from raw app resources, caching
 * each one once per process. socketFactory always fills the shared cache from the main bundle; on
 * API 25 and lower it first also fills a compatibility cache from a second bundle. configure later
 * passes whatever the compatibility cache holds to ApiOriginPolicy, so the order of these calls
 * matters. requirePinnedFactory turns a missing factory into an SSLException for URLs that need
 * the pinned certificate.
 */
package com.ixrolio.user;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

final class PinnedApiTls {
    /**
     * Filled from the main certificate bundle; the first resolve fixes its value for the process,
     * even null.
     */
    private static final FactoryCache SHARED_CACHE = new FactoryCache();
    /**
     * Read directly through its cached field by configure, so it stays null unless socketFactory
     * ran earlier with a non-null context on API 25 or lower.
     */
    private static final FactoryCache API443_COMPAT_CACHE = new FactoryCache();

    private PinnedApiTls() {
    }

    static SSLSocketFactory socketFactory(final Context context) {
        if (context != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            // The returned factory is discarded here; the call is made only so the cache holds it
            // for configure.
            API443_COMPAT_CACHE.resolve(() -> {
                try (InputStream input = context.getResources().openRawResource(R.raw.api_isrg_root_x1)) {
                    return factoryFromBundle(input);
                }
            });
        }
        // A first call with a null context caches null, and later calls with a context still get
        // null.
        return SHARED_CACHE.resolve(() -> loadSocketFactory(context));
    }

    static void configure(
        HttpURLConnection connection,
        String urlValue,
        SSLSocketFactory defaultFactory
    ) throws IOException {
        // An API443 URL is refused when the endpoint list built into this class does not include
        // that origin.
        if (ApiOriginPolicy.isApi443(urlValue)
            && !ApiOriginPolicy.includesApi443(HostOverrides.apiEndpoints(ConnectionPolicy.parseApiEndpoints(
                "https://api.provider.example,https://203.0.113.10:9443,https://api-ru-1.provider.example",
                "https://api.provider.example"
            )))) {
            throw new SSLException("API443 origin is not delivered by this build");
        }
        ApiOriginPolicy.configure(
            connection,
            urlValue,
            Build.VERSION.SDK_INT,
            defaultFactory,
            API443_COMPAT_CACHE.cached
        );
    }

    static SSLSocketFactory requirePinnedFactory(
        String urlValue,
        SSLSocketFactory factory
    ) throws SSLException {
        // Throws only when the URL needs the pinned certificate and no factory is available; other
        // URLs pass a null factory through.
        if (ConnectionPolicy.usesPinnedProxyCertificate(urlValue) && factory == null) {
            throw new SSLException("Pinned API TLS factory unavailable");
        }
        return factory;
    }

    private static SSLSocketFactory loadSocketFactory(Context context) throws Exception {
        if (context == null) {
            return null;
        }
        try (InputStream input = context.getResources().openRawResource(R.raw.ox_api_ca)) {
            return factoryFromBundle(input);
        }
    }

    static SSLSocketFactory factoryFromBundle(InputStream input) throws Exception {
        if (input == null) throw new IOException("API certificate bundle is unavailable");
        CertificateFactory certificateFactory =
            CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> certificates =
            certificateFactory.generateCertificates(input);
        if (certificates.isEmpty()) {
            throw new IOException("Pinned API certificate bundle is empty");
        }
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store, which must happen before any entries are
        // added.
        keyStore.load(null, null);
        int index = 0;
        for (Certificate certificate : certificates) {
            // Each certificate gets its own alias, ox-0, ox-1 and so on, so a bundle with several
            // certificates keeps them all.
            keyStore.setCertificateEntry("ox-" + index++, certificate);
        }
        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm()
        );
        trustFactory.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and null randomness uses the
        // default source.
        context.init(null, trustFactory.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    interface FactoryLoader {
        SSLSocketFactory load() throws Exception;
    }

    static final class FactoryCache {
        private volatile SSLSocketFactory cached;
        private volatile boolean resolved;

        /**
         * Uses double-checked locking on the volatile flag. A null loader or any loader exception
         * resolves to null, and that null is remembered, so a failed load is never retried.
         */
        SSLSocketFactory resolve(FactoryLoader loader) {
            if (resolved) return cached;
            synchronized (this) {
                if (!resolved) {
                    SSLSocketFactory factory = null;
                    try {
                        if (loader != null) factory = loader.load();
                    } catch (Exception ignored) {
                    }
                    cached = factory;
                    resolved = true;
                }
                return cached;
            }
        }
    }
}
