/*
 * Robolectric UI tests for LoginActivity against TestServer. They drive its email-code, anonymous
 * and Google account paths by clicking views and then waiting for the asynchronous server round
 * trip. Each test starts a fresh activity with a new ANDROID_ID. Outcomes are read back from
 * visibility, field errors, the snackbar text, the started activity, PrefStore's HASH, and the
 * mailbox, invites and tokens recorded by the server.
 */
package org.telribex.coinalertme

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import app.data.PrefStore
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.telribex.coinalertme.activities.LoginActivity
import org.telribex.coinalertme.activities.MainActivity

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val server = TestServer.server
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var activity: LoginActivity

    @Before
    fun setUp() {
        // A nanoTime-based ANDROID_ID gives every test its own device id, so the server sees a
        // different device in each test.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-${System.nanoTime()}")
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    /**
     * When no snackbar is shown the text is null and toString yields "null", so comparisons simply
     * fail instead of throwing.
     */
    private fun snackbar() = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text.toString()

    /**
     * Robolectric removes the intent it returns from the queue of started activities, so each call
     * sees the next start, or null.
     */
    private fun openedActivity() = shadowOf(activity).nextStartedActivity?.component?.className

    /**
     * Opens email mode, enters the address and sends it, returning once the verify button is
     * visible, which happens after the server accepts the request.
     */
    private fun requestCode(address: String) {
        activity.btShowEmailLogin.performClick()
        activity.email.setText(address)
        activity.btSendCode.performClick()
        waitFor { activity.btVerifyCode.visibility == View.VISIBLE }
    }

    @Test
    fun emailCodeRequestValidatesTheAddressThenShowsTheCodeForm() {
        // Blank input fails on the device with the fill-this-field error; a malformed address gets
        // the invalid-email error and never reaches the server's mailbox.
        activity.btShowEmailLogin.performClick()
        activity.btSendCode.performClick()
        assertEquals(activity.getString(R.string.text_normal_fill_this_field), activity.emailLayout.error)
        activity.email.setText("not-an-address")
        activity.btSendCode.performClick()
        assertEquals(activity.getString(R.string.text_normal_email_is_invalid), activity.emailLayout.error)
        assertFalse(server.mailbox.containsKey("not-an-address"))

        activity.email.setText("code@mail.server.example")
        activity.btSendCode.performClick()
        waitFor { activity.emailCodeLayout.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.btNotReceived.visibility)
        assertEquals(View.VISIBLE, activity.btVerifyCode.visibility)
        assertEquals("A code was sent to code@mail.server.example", snackbar())
        // The server's mailbox holds the code it mailed, which is six characters long.
        assertEquals(6, server.mailbox["code@mail.server.example"]!!.length)
    }

    @Test
    fun emailCodeRequestWithoutNetworkShowsSnackbar() {
        // A null active network makes Network.isOnline false, so the request stops at the
        // no-network snackbar.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        activity.btShowEmailLogin.performClick()
        activity.email.setText("offline@mail.example")
        activity.btSendCode.performClick()
        waitFor { snackbar() == activity.getString(R.string.text_normal_no_network) }
        assertFalse(server.mailbox.containsKey("offline@mail.example"))
    }

    @Test
    fun refusedEmailCodeRequestRestoresTheFormWithServerMessage() {
        activity.btShowEmailLogin.performClick()
        // This address gets past the check on the device but is refused by the server. The send
        // button hides while the request runs, then the form returns with the server's message.
        activity.email.setText("user@mail..example")
        activity.btSendCode.performClick()
        assertEquals(View.GONE, activity.btSendCode.visibility)
        waitFor { activity.btSendCode.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.emailLayout.visibility)
        assertEquals("E-mail is invalid", snackbar())
    }

    @Test
    fun sentCodeLogsInWithReferrerAndOpensMain() {
        // Stored before login, so checkCode sends it and the server files it under the new hash.
        PrefStore.put("REFERRER", "friend-42")
        requestCode("verify@mail.example")
        // "123" is rejected on the device with the code-is-invalid error, before any request is
        // made.
        activity.emailCode.setText("123")
        activity.btVerifyCode.performClick()
        assertEquals(activity.getString(R.string.text_normal_code_is_invalid), activity.emailCodeLayout.error)

        activity.emailCode.setText(server.mailbox["verify@mail.example"])
        activity.btVerifyCode.performClick()
        waitFor { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, openedActivity())
        // HASH is written on success and must be non-empty, and the server's invites hold
        // coinalert_invite=friend-42 under it.
        val hash = PrefStore.get<String>("HASH")
        assertEquals("coinalert_invite=friend-42", server.invites[hash])
        assertTrue(hash.isNotEmpty())
    }

    @Test
    fun wrongCodeBringsVerifyBackWithServerMessage() {
        requestCode("wrong@mail.example")
        // Chooses a six-digit code that cannot equal the one mailed, whatever that code is.
        val wrong = if (server.mailbox["wrong@mail.example"] == "000000") "111111" else "000000"
        activity.emailCode.setText(wrong)
        activity.btVerifyCode.performClick()
        waitFor { snackbar() == "Wrong code" }
        assertEquals(View.VISIBLE, activity.btVerifyCode.visibility)
        // A failed check leaves HASH unset, so it reads back as empty.
        assertEquals("", PrefStore.get<String>("HASH"))
    }

    @Test
    fun anonymousLoginRegistersTokenAndOpensMain() {
        activity.btShowAnonymousLogin.performClick()
        activity.anonymousLoginContinueButton.performClick()
        waitFor { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, openedActivity())
        var token: String? = null
        // The Firebase token arrives asynchronously; the server must have recorded that same token
        // under the hash the login stored.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token = it }
        waitFor { token != null }
        assertEquals(token, server.tokens[PrefStore.get<String>("HASH")])
    }

    @Test
    fun refusedAnonymousLoginReenablesButtons() {
        // An empty ANDROID_ID makes the server refuse. While the request runs, the cancel button
        // is disabled; afterwards both buttons, the continue label and the progress bar are
        // restored.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "")
        activity.btShowAnonymousLogin.performClick()
        activity.anonymousLoginContinueButton.performClick()
        assertFalse(activity.anonymousLoginCancelButton.isEnabled)
        waitFor { snackbar() == "Device id is missing" }
        assertTrue(activity.anonymousLoginContinueButton.isEnabled)
        assertTrue(activity.anonymousLoginCancelButton.isEnabled)
        assertEquals(activity.getString(R.string.text_normal_yes_continue), activity.anonymousLoginContinueButton.text)
        assertEquals(View.GONE, activity.pbWaitForEmailCode.visibility)
    }

    @Test
    fun googleAccountFillsEmailAndFailureChangesNothing() {
        // Installing a package under the Play Services name is what makes the Google button
        // visible in this test.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        activity = controller.get()
        activity.btShowEmailLogin.performClick()
        assertEquals(View.VISIBLE, activity.btGoogleLogin.visibility)

        activity.btGoogleLogin.performClick()
        // The picker intent is captured and the activity is recreated, then the result is
        // delivered to the new instance, so the email must still be filled after recreation.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        activity = controller.recreate().get()
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "someone@gmail.example"))
        assertEquals("someone@gmail.example", activity.email.text.toString())

        activity.btGoogleLogin.performClick()
        // A cancelled pick with no data leaves the earlier email untouched.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("someone@gmail.example", activity.email.text.toString())
    }

    @Test
    fun googleButtonHiddenWithoutPlayServices() {
        activity.btShowEmailLogin.performClick()
        assertEquals(View.GONE, activity.btGoogleLogin.visibility)
    }

    @Test
    fun backReturnsToModesIsIgnoredWhileLoadingAndLeavesFromModes() {
        activity.btShowEmailLogin.performClick()
        assertEquals(View.VISIBLE, activity.clEmailCodeLogin.visibility)
        // Back from email mode returns to the mode selection instead of leaving the activity.
        activity.onBackPressed()
        assertEquals(View.VISIBLE, activity.clSelectLoginMode.visibility)
        assertEquals(View.GONE, activity.clEmailCodeLogin.visibility)

        activity.btShowAnonymousLogin.performClick()
        assertEquals(View.VISIBLE, activity.clAnonymousLogin.visibility)
        assertEquals(activity.getString(R.string.text_normal_anonymous_login), activity.tvLoginTitle.text)
        activity.anonymousLoginContinueButton.performClick()
        // While the anonymous login is in flight, back is ignored; the activity finishes only when
        // the login completes.
        activity.onBackPressed()
        assertEquals(View.VISIBLE, activity.clAnonymousLogin.visibility)
        assertFalse(activity.isFinishing)
        waitFor { activity.isFinishing }

        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // From the mode selection itself, back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
