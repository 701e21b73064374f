// Stand-in for the diagnostics endpoint that CarEarlyDiagnostics posts its reports to (a server of
// the app's maker, not reachable here): a small HTTPS receiver on this machine's loopback address,
// with a self-signed certificate for localhost and 127.0.0.1, that keeps every report it receives
// and answers with the status a run sets. trustIt() makes this process's HTTPS clients trust it.
package com.velvenix.liveev.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames

class DiagnosticsEndpointStandIn(private val path: String = "/car/diagnostics/early") : AutoCloseable {

    /** One received report: its headers (lower-case names) and its body. */
    class Report(val headers: Map<String, String>, val body: String)

    /** Every report received, oldest first. */
    val reports: MutableList<Report> = CopyOnWriteArrayList()

    /** The HTTP status answered to the next posts. */
    @Volatile var status = 200

    private val sslContext: SSLContext
    private val server: HttpsServer

    init {
        val keys = StandInCertificates.ecKeyPair()
        val names = GeneralNames(
            arrayOf(GeneralName(GeneralName.dNSName, "localhost"), GeneralName(GeneralName.iPAddress, "127.0.0.1")),
        )
        val certificate = StandInCertificates.certificate(
            "CN=localhost", keys.public, "CN=localhost", keys,
            listOf(Extension.subjectAlternativeName to names),
        )
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("endpoint", keys.private, PASSWORD, arrayOf(certificate))
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(store, PASSWORD) }.keyManagers
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(store) }.trustManagers
        sslContext = SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(sslContext)
            createContext(path) { exchange ->
                val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
                val answer = status
                if (exchange.requestMethod == "POST" && answer in 200..299) reports.add(Report(headers, body))
                exchange.sendResponseHeaders(answer, -1)
                exchange.close()
            }
            start()
        }
    }

    /** The loopback port it listens on. */
    val port: Int get() = server.address.port

    /** "localhost:port": the endpoint host setting that points the app here. */
    val host: String get() = "localhost:$port"

    /** "127.0.0.1:port": a literal address setting that points the app here. */
    val address: String get() = "127.0.0.1:$port"

    /**
     * Makes this process's HTTPS connections trust the receiver's certificate, and lets the host
     * check pass for its names (the JVM's default verifier refuses every name it is asked about).
     */
    fun trustIt() {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
        HttpsURLConnection.setDefaultHostnameVerifier { hostname, _ ->
            hostname == host || hostname == "localhost" || hostname == "127.0.0.1"
        }
    }

    override fun close() = server.stop(0)

    private companion object {
        val PASSWORD = "stand-in".toCharArray()
    }
}
