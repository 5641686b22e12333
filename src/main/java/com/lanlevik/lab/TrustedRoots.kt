package com.lanlevik.lab

import android.content.Context
import android.os.Build
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * ISRG Root X1 добавляется как ДОПОЛНИТЕЛЬНЫЙ якорь, а не вместо системных:
 * сначала проверяются системные якори, при провале - ISRG Root X1.
 */
object TrustedRoots {

    private const val ALIAS = "isrg_root_x1"

    //Заполняется после install(): загрузился ли доп. якорь и чем закончилась загрузка.
    @Volatile var isrgLoaded = false
        private set
    @Volatile var error: String? = null
        private set
    @Volatile var rootInfo: String = ""
        private set

    /**
     * Ставит TLS-TrustManager по умолчанию для HttpsURLConnection: системные якори + ISRG Root X1.
     */
    fun install(context: Context) {
        try {
            val isrgRoot = loadRoot(context)

            //Системный TrustManager (хранилище по умолчанию).
            val systemTm = trustManager(null)

            //Доп. хранилище: только наш ISRG Root X1, чтобы не ломать системное доверие.
            val extraStore = KeyStore.getInstance(KeyStore.getDefaultType())
            // Loading with null creates an empty store, so it holds exactly one anchor after the
            // next line.
            extraStore.load(null, null)
            extraStore.setCertificateEntry(ALIAS, isrgRoot)
            val extraTm = trustManager(extraStore)

            //Двухуровневый менеджер: сначала системные якори, при провале - только ISRG Root X1.
            //acceptedIssuers - объединение обоих списков.
            val combined = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
                    // Client chains are checked only against the system store. The extra root
                    // never vouches for clients.
                    systemTm.checkClientTrusted(chain, authType)
                }
                override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                    try {
                        // The system store is checked first, so hosts that already validate behave
                        // as before and the extra root is tried only after a system rejection.
                        systemTm.checkServerTrusted(chain, authType)
                    } catch (systemError: CertificateException) {
                        try {
                            extraTm.checkServerTrusted(chain, authType)
                        } catch (extraError: CertificateException) {
                            // Both messages are kept because the extra store's error alone would
                            // hide why the system check failed.
                            throw CertificateException(
                                "системное хранилище: ${systemError.message}; ISRG Root X1: ${extraError.message}",
                                extraError,
                            )
                        }
                    }
                }
                // The union of both lists is reported as accepted issuers, so the extra root
                // appears alongside the system ones.
                override fun getAcceptedIssuers(): Array<X509Certificate> =
                    systemTm.acceptedIssuers + extraTm.acceptedIssuers
            }

            val sslCtx = SSLContext.getInstance("TLS")
            sslCtx.init(null, arrayOf<TrustManager>(combined), null)
            // This changes only the default factory for HttpsURLConnection instances created
            // afterwards. Connections that already exist keep their factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslCtx.socketFactory)

            // The date uses Locale.US so the log format does not depend on the device locale.
            rootInfo = "${isrgRoot.subjectX500Principal.name} до ${
                SimpleDateFormat("yyyy-MM-dd", Locale.US).format(isrgRoot.notAfter)
            }"
            error = null
            // The flag is set last, so a reader that sees true also sees rootInfo and error
            // already updated.
            isrgLoaded = true
        } catch (e: Throwable) {
            //Фабрика сокетов по умолчанию не меняется - остаётся системное хранилище.
            isrgLoaded = false
            // Any failure, including a missing or malformed resource, leaves the process-wide
            // defaults untouched and records only the reason.
            error = "${e.javaClass.simpleName}: ${e.message}"
        }
    }

    /** Строка для лога. */
    fun describe(): String {
        return if (isrgLoaded) {
            "ISRG Root X1 загружен ($rootInfo), API ${Build.VERSION.SDK_INT}"
        } else {
            "ISRG Root X1 НЕ загружен: ${error ?: "install() не вызывался"}"
        }
    }

    private fun loadRoot(context: Context): X509Certificate =
        context.resources.openRawResource(R.raw.isrg_root_x1).use { input ->
            CertificateFactory.getInstance("X.509").generateCertificate(input) as X509Certificate
        }

    /** X509TrustManager на указанном хранилище (null = системное). */
    private fun trustManager(keyStore: KeyStore?): X509TrustManager {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null key store makes the factory use the platform's default anchors.
        tmf.init(keyStore)
        // This throws rather than returning null, so install() reports the problem instead of
        // installing a manager with no checks.
        return tmf.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
            ?: throw IllegalStateException("нет X509TrustManager (${tmf.algorithm})")
    }
}
