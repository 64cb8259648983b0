package n8;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.UnknownServiceException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

import k8.k_2;

/**
 * Picks the connection spec to use for a TLS socket and decides whether a failed handshake may
 * fall back to the next spec.
 */
public final class ConnectionSpecSelector {

  /** The configurations to attempt, in order. */
  public final List<k_2> connectionSpecs;

  /** The index of the next configuration to attempt. */
  public int nextModeIndex = 0;

  /** Whether a later compatible configuration is left to fall back to. */
  public boolean tlsFallback;

  /** Whether an earlier attempt has failed, making this a fallback attempt. */
  public boolean isFallback;

  public ConnectionSpecSelector(List<k_2> connectionSpecs) {
    this.connectionSpecs = connectionSpecs;
  }

  /**
   * Configures the supplied {@link SSLSocket} with the first compatible configuration that has
   * not been tried yet.
   *
   * @return the selected configuration.
   * @throws UnknownServiceException if no acceptable configuration can be found.
   */
  public k_2 configureSecureSocket(SSLSocket sslSocket) throws UnknownServiceException {
    k_2 tlsConfiguration = null;
    // Starts at nextModeIndex, so configurations already tried are skipped. With [A, B, C] where
    // only B and C fit the socket, the first call picks B and sets nextModeIndex to 2.
    for (int i = nextModeIndex, size = connectionSpecs.size(); i < size; i++) {
      k_2 connectionSpec = connectionSpecs.get(i);
      if (connectionSpec.c(sslSocket)) {
        tlsConfiguration = connectionSpec;
        nextModeIndex = i + 1;
        break;
      }
    }

    if (tlsConfiguration == null) {
      // No remaining configuration is compatible with the socket.
      throw new UnknownServiceException(
          "Unable to find acceptable protocols. isFallback=" + isFallback + ", modes="
              + connectionSpecs + ", supported protocols="
              + Arrays.toString(sslSocket.getEnabledProtocols()));
    }

    // Checked after nextModeIndex has moved, so this looks only at later configurations. In the
    // example, C remains, so tlsFallback is true.
    tlsFallback = isCompatible(sslSocket);

    l8.a_2.a.c(tlsConfiguration, sslSocket, isFallback);
    return tlsConfiguration;
  }

  /**
   * Returns true if a connection that failed with {@code e} should be retried with the next
   * configuration. Marks following attempts as fallbacks.
   */
  public boolean shouldRetry(IOException e) {
    // Set before any check, so even a refused retry marks later attempts as fallbacks.
    isFallback = true;

    if (!tlsFallback) {
      return false; // No further compatible configuration to fall back to.
    }
    if (e instanceof ProtocolException) {
      return false;
    }
    if (e instanceof InterruptedIOException) {
      return false;
    }
    if (e instanceof SSLHandshakeException) {
      // Certificate problems are not retried.
      if (e.getCause() instanceof CertificateException) {
        return false;
      }
    }
    // SSLPeerUnverifiedException and SSLHandshakeException both extend SSLException. Their
    // exclusions must stay above the broad SSLException check, or they would be retried.
    if (e instanceof SSLPeerUnverifiedException) {
      return false;
    }

    // A handshake failure without a certificate cause is retried with the next configuration.
    if (e instanceof SSLHandshakeException) {
      return true;
    }
    if (e instanceof SSLProtocolException || e instanceof SSLException) {
      return true;
    }

    // Any other failure is not retried.
    return false;
  }

  /**
   * Returns true if {@code sslSocket} is compatible with any configuration not yet tried by this
   * selector.
   */
  public final boolean isCompatible(SSLSocket sslSocket) {
    // Same scan as configureSecureSocket, but without changing nextModeIndex.
    for (int i = nextModeIndex, size = connectionSpecs.size(); i < size; i++) {
      if (connectionSpecs.get(i).c(sslSocket)) {
        return true;
      }
    }
    return false;
  }
}
