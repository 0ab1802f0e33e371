/*
 * Builds a TrustManagerFactory whose trust store holds only the certificates found under
 * assets/certs, each stored under its file name as alias.
 */
package ru.cyvezo.transport.utils

import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.TrustManagerFactory
import ru.cyvezo.transport.App

/** Trust in the CA certificates that come with the app (assets/certs), for the payment page on Android before 7.0. */
object ManualTrustManagerFactory {
    @JvmStatic
    fun getTrustStore(): TrustManagerFactory {
        // Calling load(null, null) creates an empty store, so no system certificates are included.
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        val assets = App.getContext().assets
        val factory = CertificateFactory.getInstance("X.509")
        // orEmpty turns a null listing into no entries.
        assets.list("certs").orEmpty().forEach { name ->
            assets.open("certs/$name").use { store.setCertificateEntry(name, factory.generateCertificate(it)) }
        }
        return TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
    }
}
