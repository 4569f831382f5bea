// Stand-in for the internet the app's route probes reach; a plain stand-in. It serves HTTP on
// 127.0.0.1:80 and HTTPS on 127.0.0.1:443, where the ixrolio.localNet setting sends every fixed
// probe target, and answers as those targets do: HTTP redirects to HTTPS, HTTPS answers 200, HEAD
// gets no body. Its certificate (stubs/server/keys/internet.p12) is signed by the project's
// stand-in CA and names the probes' fixed targets and 127.0.0.1. While it runs, the host trusts
// that CA beside the JDK's roots, as a device trusts its roots, and the default hostname verifier
// checks the certificate's alternative names as Android's does; stop() restores both.
package com.ixrolio.user.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class InternetStandIn {
  private static final File KEYS = new File("stubs/server/keys");
  private static final char[] PASSWORD = "changeit".toCharArray();
  private static final byte[] PAGE = "<html><body>stand-in</body></html>".getBytes(StandardCharsets.US_ASCII);

  private HttpServer http;
  private HttpsServer https;
  private ExecutorService executor;
  private SSLContext previousContext;
  private HostnameVerifier previousVerifier;

  public InternetStandIn start() throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(new File(KEYS, "internet.p12"))) {
      store.load(in, PASSWORD);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, PASSWORD);
    SSLContext serverTls = SSLContext.getInstance("TLS");
    serverTls.init(keys.getKeyManagers(), null, null);

    executor = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "internet-stand-in");
      t.setDaemon(true);
      return t;
    });
    InetAddress loopback = InetAddress.getByName("127.0.0.1");
    http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
    http.createContext("/", ex -> {
      ex.getResponseHeaders().set("Location", "https://" + ex.getRequestHeaders().getFirst("Host")
          + ex.getRequestURI());
      answer(ex, 301, new byte[0]);
    });
    http.setExecutor(executor);
    https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(serverTls));
    https.createContext("/", ex -> answer(ex, 200, PAGE));
    https.setExecutor(executor);
    http.start();
    https.start();

    previousContext = SSLContext.getDefault();
    previousVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    SSLContext.setDefault(trustingStandInCa());
    HttpsURLConnection.setDefaultHostnameVerifier(InternetStandIn::verify);
    return this;
  }

  public void stop() {
    if (previousContext != null) {
      SSLContext.setDefault(previousContext);
      HttpsURLConnection.setDefaultHostnameVerifier(previousVerifier);
      previousContext = null;
    }
    if (http != null) {
      http.stop(0);
    }
    if (https != null) {
      https.stop(0);
    }
    if (executor != null) {
      executor.shutdownNow();
    }
  }

  /** The status and body; a HEAD request gets the status and headers only. */
  private static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
    try {
      ex.getResponseHeaders().set("Content-Type", "text/html");
      boolean head = "HEAD".equals(ex.getRequestMethod());
      ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
      if (!head) {
        ex.getResponseBody().write(body);
      }
    } finally {
      ex.close();
    }
  }

  /** The JDK's default trust plus the stand-in CA. */
  private static SSLContext trustingStandInCa() throws Exception {
    TrustManagerFactory jdk = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    jdk.init((KeyStore) null);
    KeyStore roots = KeyStore.getInstance(KeyStore.getDefaultType());
    roots.load(null, null);
    int i = 0;
    for (X509Certificate root : ((X509TrustManager) jdk.getTrustManagers()[0]).getAcceptedIssuers()) {
      roots.setCertificateEntry("jdk-" + i++, root);
    }
    try (InputStream in = new FileInputStream(new File(KEYS, "ca.pem"))) {
      roots.setCertificateEntry("stand-in-ca",
          CertificateFactory.getInstance("X.509").generateCertificate(in));
    }
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(roots);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, trust.getTrustManagers(), null);
    return context;
  }

  /**
   * As Android's default verifier: the name must be one of the server certificate's alternative
   * names, an IP address for an address literal and a DNS name otherwise. No common-name fallback.
   */
  private static boolean verify(String host, SSLSession session) {
    try {
      Collection<List<?>> names = ((X509Certificate) session.getPeerCertificates()[0])
          .getSubjectAlternativeNames();
      int type = host.matches("[0-9.]+|.*:.*") ? 7 : 2;
      for (List<?> name : names == null ? List.<List<?>>of() : names) {
        if (name.get(0).equals(type) && host.equalsIgnoreCase((String) name.get(1))) {
          return true;
        }
      }
    } catch (SSLPeerUnverifiedException | CertificateParsingException e) {
      return false;
    }
    return false;
  }
}
