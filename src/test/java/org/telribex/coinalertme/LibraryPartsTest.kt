/*
 * Unit tests for bundled helpers: the RequestMultiplePermissions and StartIntentContract
 * activity-result contracts, SuppressedExceptions, the Timber tree that reports to Crashlytics,
 * and the certificate pinning in SecureHttpClient. Each test builds its subject directly against
 * the Robolectric application and checks the results without launching any activity.
 */
package org.telribex.coinalertme

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import contract.RequestMultiplePermissions
import contract.StartIntentContract
import exception.SuppressedExceptions
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.telribex.coinalertme.network.SecureHttpClient
import strategy.DefaultExceptionCollectionStrategy
import timber.log.Timber
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun requestMultiplePermissionsAnswersAtOnceOrAsksToLaunch() {
        val contract = RequestMultiplePermissions()
        val both = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // createIntent lists the requested permissions in the androidx PERMISSIONS extra, in
        // request order.
        val intent = contract.createIntent(app, both)
        assertEquals(both.toList(), intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")!!.toList())

        // Asking for no permissions gives an immediate empty result, with nothing to launch.
        assertEquals(emptyMap<String, Boolean>(), contract.getSynchronousResult(app, emptyArray())!!.value)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With only CAMERA granted the result is null, which tells the caller it must launch the
        // request.
        assertNull(contract.getSynchronousResult(app, both))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Once every permission is granted, the answer comes back synchronously, with each
        // permission mapped to true.
        assertEquals(mapOf(both[0] to true, both[1] to true), contract.getSynchronousResult(app, both)!!.value)

        // Grant results pair by index with the PERMISSIONS extra still present in the copied
        // intent, so [GRANTED, DENIED] gives CAMERA true and RECORD_AUDIO false.
        val granted = Intent(intent).putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS",
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals(mapOf(both[0] to true, both[1] to false), contract.parseResult(Activity.RESULT_OK, granted))
        // A cancel, a null intent, or an intent that lacks grant results each parse to an empty
        // map.
        assertEquals(emptyMap<String, Boolean>(), contract.parseResult(Activity.RESULT_CANCELED, granted))
        assertEquals(emptyMap<String, Boolean>(), contract.parseResult(Activity.RESULT_OK, null))
        assertEquals(emptyMap<String, Boolean>(), contract.parseResult(Activity.RESULT_OK, intent))
    }

    @Test
    fun startIntentContractPassesIntentAndResultThrough() {
        val intent = Intent(Intent.ACTION_VIEW)
        // createIntent hands back the very same instance, and parseResult keeps both the result
        // code and the intent.
        assertSame(intent, StartIntentContract().createIntent(app, intent))
        val result = StartIntentContract().parseResult(Activity.RESULT_OK, intent)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertSame(intent, result.data)
    }

    @Test
    fun suppressedExceptionsAttachAndGiveTheDefaultStrategy() {
        val cause = IllegalStateException("cause")
        val extra = IllegalArgumentException("extra")
        // addSuppressed attaches extra to cause, and single() checks that it is the only
        // suppressed exception.
        SuppressedExceptions().addSuppressed(cause, extra)
        assertSame(extra, cause.suppressed.single())
        assertTrue(SuppressedExceptions().newStrategy() is DefaultExceptionCollectionStrategy)
    }

    @Test
    fun crashlyticsTreeLogsMessagesAndRecordsOnlyWarningsAndAbove() {
        // An info-level throwable has its message logged but is not recorded; from warning up, the
        // throwable is recorded as well. A message string passed alongside a throwable is not
        // logged.
        val crashlytics = FirebaseCrashlytics.getInstance()
        val info = RuntimeException("info-level")
        val warning = RuntimeException("warn-level")
        Timber.i(info, "ignored text")
        Timber.w(warning)
        assertTrue(crashlytics.logs.containsAll(listOf("info-level", "warn-level")))
        assertTrue(warning in crashlytics.exceptions)
        assertTrue(info !in crashlytics.exceptions)
        assertTrue("ignored text" !in crashlytics.logs)
    }

    @Test
    fun secureClientTrustsOnlyTheBundledCertificate() {
        // Loads the certificate packaged in res/raw, to compare against what the client trusts.
        val bundled = app.resources.openRawResource(R.raw.cloudflare).use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }
        val trust = SecureHttpClient.instance!!.getSecureClient(OkHttpClient.Builder()).x509TrustManager!!
        // The client's trust manager accepts exactly one issuer, the bundled certificate, and
        // accepts a chain made of it.
        assertEquals(listOf(bundled), trust.acceptedIssuers.toList())
        trust.checkServerTrusted(arrayOf(bundled), "RSA")

        val systemTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
        // Any other RSA root from the default system trust store must be rejected with
        // CertificateException; reaching fail means that root was trusted.
        val other = (systemTrust.trustManagers[0] as X509TrustManager).acceptedIssuers.first { it != bundled && it.publicKey.algorithm == "RSA" }
        try {
            trust.checkServerTrusted(arrayOf(other), "RSA")
            fail("a certificate other than the bundled one was trusted")
        } catch (expected: CertificateException) {
        }
    }
}
