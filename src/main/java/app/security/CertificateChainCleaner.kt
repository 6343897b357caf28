package app.security

import app.platform.TlsPlatform
import java.security.cert.Certificate
import javax.net.ssl.X509TrustManager

/**
 * Cleans a certificate chain presented by a peer.
 */
abstract class CertificateChainCleaner {

  /**
   * Returns a cleaned chain for `chain`.
   */
  abstract fun cleanChain(
    chain: List<Certificate>,
    hostname: String,
  ): List<Certificate>

  companion object Factory {
    /**
     * Returns the current platform's chain cleaner for the trust manager.
     */
    fun create(trustManager: X509TrustManager): CertificateChainCleaner {
      // The cleaner depends on the platform the code runs on, so building it is left to the
      // detected platform.
      return TlsPlatform.findPlatform()
        .buildCertificateChainCleaner(trustManager)
    }
  }
}
