package ru.cyvezo.transport.utils

import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory

/** The trust managers that payment pages are checked against on phones whose own store is too old (below API 24). */
object ManualTrustManagerFactory {
    fun getTrustStore(): TrustManagerFactory =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
}
