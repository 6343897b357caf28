package app.security

import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

/**
 * Finds the issuer of a certificate among a pool of CA certificates indexed by subject.
 */
internal class IssuerChainIndex(vararg caCerts: X509Certificate) : IssuerIndex {
  /**
   * Subjects can repeat across CA certificates, so each subject maps to a set of candidates rather
   * than one certificate.
   */
  private val index: Map<X500Principal, Set<X509Certificate>>

  init {
    // Index the CA certificate pool by the subject principals.
    val index = linkedMapOf<X500Principal, MutableSet<X509Certificate>>()
    for (caCert in caCerts) {
      val subjectKey = caCert.subjectX500Principal
      index
        .getOrPut(subjectKey) {
          mutableSetOf()
        } += caCert
    }
    this.index = index
  }

  override fun findIssuer(cert: X509Certificate): X509Certificate? {
    // An issuer principal with no indexed subject means no candidate, so the lookup ends here.
    val candidatesForIssuer = index[cert.issuerX500Principal] ?: return null
    // The first candidate whose public key verifies the certificate is its issuer.
    return candidatesForIssuer.find {
      // A failed signature check throws, and any exception only rejects this candidate so the
      // search goes on to the next one.
      try {
        cert.verify(it.publicKey)
        true
      } catch (e: Exception) {
        false
      }
    }
  }

  /**
   * Two indexes are equal when they hold the same subject-to-certificates map.
   */
  override fun equals(other: Any?): Boolean = other === this || (other is IssuerChainIndex && other.index == index)

  override fun hashCode(): Int = index.hashCode()
}
