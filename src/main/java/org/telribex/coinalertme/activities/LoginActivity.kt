/*
 * Drives sign-in from one screen along three paths: an e-mailed one-time code, a Google account
 * used only to fill in the address, and an anonymous login keyed by the device's ANDROID_ID.
 * Buttons wired in onCreate lead through validation and a connectivity check to a Firebase token
 * request and then a CoinalertApiManager call. Its Rx result comes back on the main thread and
 * changes which views are visible. loginState is shared by every handler and decides what the back
 * key does; each failure callback sets it back so the form can be retried. On success the returned
 * hash is stored under "HASH" and MainActivity replaces this screen.
 */
package org.telribex.coinalertme.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import app.base.BaseActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import app.data.Network
import app.data.PrefStore
import app.nav.ActivityLauncher
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.activity_login.*
import org.telribex.coinalertme.R
import org.telribex.coinalertme.models.CheckCodeResponseData
import org.telribex.coinalertme.models.CoinalertResponse
import org.telribex.coinalertme.models.CoinalertResponseData
import org.telribex.coinalertme.network.CoinalertApiManager
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import app.util.createAlertsChannel
import app.util.disableButton
import app.util.enableButton
import app.util.getTextString
import app.util.hide
import app.util.logError
import app.util.show
import app.util.showError
import app.util.showSnackbar
import app.util.showSnackbarText

class LoginActivity : BaseActivity() {
    companion object {
        /**
         * Request code passed to startActivityForResult for the Google account picker;
         * onActivityResult acts only when this value comes back.
         */
        private const val SK_GOOGLE_LOGIN = 12345
    }

    /**
     * Looked up again on each read and may be null; used only as the anchor view for snackbars.
     */
    private val contentView: View? get() = findViewById(android.R.id.content)
    /**
     * Created on first use, which is the first send-code, verify or anonymous request.
     */
    private val apiManager: CoinalertApiManager by lazy { CoinalertApiManager() }
    /**
     * Address captured when the code is requested. The verify call and the sent-message snackbar
     * use this copy rather than the current field text.
     */
    private var userEmail = ""
    /**
     * Set only when Play Services is present. That is also the only case where the Google button
     * gets a listener, so the SK_GOOGLE_LOGIN result never arrives with this unset.
     */
    private lateinit var googleSignInClient: GoogleSignInClient

    /**
     * Runs the first action only for ConnectionResult.SUCCESS. Any other result code, such as
     * missing or outdated services, runs the fallback, which defaults to doing nothing so callers
     * can pass just the success branch.
     */
    private fun runIfPlayServicesAvailable(actionAvailable :() ->Unit, actionUnAvailable : () ->Unit = {} ) {
        val availability: GoogleApiAvailability = GoogleApiAvailability.getInstance()
        val resultCode: Int = availability.isGooglePlayServicesAvailable(this)
        if (resultCode == ConnectionResult.SUCCESS) {
            actionAvailable()

        } else {
            actionUnAvailable()
        }
    }

    // 0: login mode selection, 1: e-mail login, 2: anonymous login, 3: request in progress
    private var loginState = 0
    /**
     * State 3 matches no branch, so back does nothing until a callback moves the state on. States
     * 1 and 2 return to mode selection, which also empties the e-mail field.
     */
    override fun onBackPressed() {
        when (loginState) {
            0 -> super.onBackPressed()
            1, 2 -> showLoginForm()
        }
    }


    @SuppressLint("HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The agreement text is HTML; LinkMovementMethod below is what makes its links tappable
        // rather than just styled.
        tvPrivacyPolicyEmail.text =
            Html.fromHtml(getString(R.string.text_long_agreement), Html.FROM_HTML_MODE_COMPACT)
        tvPrivacyPolicyCode.text =
            Html.fromHtml(getString(R.string.text_long_agreement), Html.FROM_HTML_MODE_COMPACT)
        tvPrivacyPolicyEmail.movementMethod = LinkMovementMethod.getInstance()
        tvPrivacyPolicyCode.movementMethod = LinkMovementMethod.getInstance()
        //additional fonts
        val typeFaceBold = Typeface.createFromAsset(assets, "Montserrat-Bold.ttf")
        val typeFaceRegular = Typeface.createFromAsset(assets, "Montserrat-Regular.ttf")
        val typeFaceLight = Typeface.createFromAsset(assets, "Montserrat-Light.ttf")

        // Titles use the bold face, the message uses the light face, and every other control uses
        // the regular face.
        tvLoginTitle.typeface = typeFaceBold
        tvLoginMessage.typeface = typeFaceLight
        email.typeface = typeFaceRegular
        btSendCode.typeface = typeFaceRegular
        emailCode.typeface = typeFaceRegular
        btVerifyCode.typeface = typeFaceRegular
        btGoogleLogin.typeface = typeFaceRegular
        btNotReceived.typeface = typeFaceRegular
        tvPrivacyPolicyEmail.typeface = typeFaceRegular
        tvPrivacyPolicyCode.typeface = typeFaceRegular
        tvAnonymousLoginOption.typeface = typeFaceRegular
        btShowAnonymousLogin.typeface = typeFaceRegular
        tvEmailLoginOption.typeface = typeFaceRegular
        btShowEmailLogin.typeface = typeFaceRegular
        tvAnonymousInfo.typeface = typeFaceRegular
        anonymousLoginContinueButton.typeface = typeFaceRegular
        anonymousLoginCancelButton.typeface = typeFaceRegular

        //set mail icon
        email.setCompoundDrawablesRelativeWithIntrinsicBounds(
            AppCompatResources.getDrawable(this, R.drawable.ic_mail), null, null, null
        )
        // Tints the start icon green while the field has focus and translucent white otherwise. If
        // slot 0 holds no drawable, the listener returns without changing anything.
        email.setOnFocusChangeListener { v, hasFocus ->
            val image =
                email.compoundDrawables[0] ?: return@setOnFocusChangeListener
            image.setColorFilter(
                if (hasFocus) ContextCompat.getColor(
                    this,
                    R.color.green400
                ) else Color.parseColor("#88FFFFFF"), PorterDuff.Mode.SRC_ATOP
            )

        }


        btVerifyCode.setOnClickListener { onVerifyCodeClick(it) }
        btSendCode.setOnClickListener { onSendCodeClick(it) }
        anonymousLoginContinueButton.setOnClickListener { onAnonymousLoginClick(it) }
        anonymousLoginCancelButton.setOnClickListener { onBackToLoginClick(it) }
        btShowAnonymousLogin.setOnClickListener { showAnonymousLogin(it) }
        btShowEmailLogin.setOnClickListener { showSimpleLogin(it) }
        // Goes back to the send-code step and keeps the typed address.
        btNotReceived.setOnClickListener { onCancelClick(it) }


        createAlertsChannel(this)
        // Without Play Services the Google button is hidden and never gets a listener.
        // resetLoginForm and onEmailCodeError repeat the same check before showing the button
        // again.
        runIfPlayServicesAvailable(actionAvailable
            = {
                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build()
                // Assigned in onCreate, so onActivityResult finds it set when the result comes
                // back, also to an activity recreated meanwhile.
                googleSignInClient = GoogleSignIn.getClient(this@LoginActivity, gso)
                btGoogleLogin.setOnClickListener {
                    val signInIntent: Intent = googleSignInClient.signInIntent
                    startActivityForResult(signInIntent, SK_GOOGLE_LOGIN)
                }
            },
            actionUnAvailable = { btGoogleLogin.hide() })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {

            SK_GOOGLE_LOGIN -> {

                // getResult throws ApiException for a failed or cancelled sign-in, which is only
                // logged; the e-mail field stays as it was.
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                try {

                    val account = task.getResult(ApiException::class.java)
                    // Only the address is taken from the account. signOut and revokeAccess follow
                    // at once, so the user still has to request and enter the e-mailed code.
                    email.setText(account?.email)
                    googleSignInClient.signOut()
                    googleSignInClient.revokeAccess()

                } catch (e: ApiException) {

                    logError("Sign In failed with code " + e.statusCode)
                    return
                }

            }
        }
    }

    /**
     * Anonymous path: ANDROID_ID serves as the device id, then the push token is fetched and both
     * go to startAnonymous. onAnonymousLoginError undoes the button lock applied below.
     */
    private fun onAnonymousLoginClick(view: View) {
        @SuppressLint("HardwareIds")
        val androidId: String = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        whenNetworkAvailable {
            //ignore back presses and lock the buttons while the request runs
            loginState = 3
            anonymousLoginContinueButton.disableButton()
            anonymousLoginContinueButton.text = getString(R.string.text_simple_loading)
            anonymousLoginCancelButton.disableButton()
            fetchPushTokenAndRegister(androidId)

        }

    }

    private fun onVerifyCodeClick(view: View) {
        //clear errors left from a previous attempt
        emailLayout.error = null
        emailCodeLayout.error = null
        // The && short-circuits: with a bad address validateCode is not called, so only the e-mail
        // error shows even if the code is also wrong.
        if (validateEmail() && validateCode()) {
            whenNetworkAvailable {
                //ignore back presses while the request runs
                loginState = 3
                // The code is sent together with a Firebase installation token, which has to be
                // obtained first.
                requestInstallationToken()
            }
        }
    }

    private fun onSendCodeClick(view: View) {
        //clear errors left from a previous attempt
        emailLayout.error = null
        emailCodeLayout.error = null
        if (validateEmail()) {
            whenNetworkAvailable {
                //ignore back presses and hide the form while the request runs
                loginState = 3
                // These views are what onEmailCodeError shows again if the request fails.
                emailLayout.hide()
                btGoogleLogin.hide()
                btSendCode.hide()
                tvPrivacyPolicyEmail.hide()
                pbWaitForEmailCode.show()

                requestEmailCode()

            }
        }
    }

    /**
     * Returns to the send-code step with a partial reset, so the address stays and loginState is
     * left unchanged.
     */
    private fun onCancelClick(view: View?) {
        resetLoginForm(false)
    }

    /**
     * When offline, the action is skipped and only a snackbar appears, so loginState and the form
     * stay untouched.
     */
    private fun whenNetworkAvailable(actionAvailable: () -> Unit) {
        if (Network.connectivity.isOnline(this)) {
            actionAvailable()
        } else {
            showSnackbar(contentView, R.string.text_normal_no_network)
        }
    }

    private fun onBackToLoginClick(view: View) {
        showLoginForm()
    }

    private fun showAnonymousLogin(view: View) {
        tvLoginTitle.text = getString(R.string.text_normal_anonymous_login)
        clSelectLoginMode.hide()
        clAnonymousLogin.show()
        loginState = 2
    }

    private fun showSimpleLogin(view: View) {
        tvLoginTitle.text = getString(R.string.text_simple_login)
        clSelectLoginMode.hide()
        clEmailCodeLogin.show()
        loginState = 1
    }

    /**
     * Puts the e-mail panel back at the send-code step. Only a full reset clears the address and
     * its error; the code field keeps its text either way.
     */
    private fun resetLoginForm(isFullReset: Boolean) {
        emailLayout.show()
        btSendCode.show()
        tvPrivacyPolicyEmail.show()
        emailCodeLayout.hide()
        btVerifyCode.hide()
        runIfPlayServicesAvailable(actionAvailable = { btGoogleLogin.show() })
        pbWaitForEmailCode.hide()
        btNotReceived.hide()
        if (isFullReset) {
            email.setText(null)
            emailLayout.error = null

        }

    }

    /**
     * Because of observeOn, both handlers run on the main thread and can change views directly;
     * the subscription is kept in compositeSubscription.
     */
    private fun requestEmailCode() {

        userEmail = email.getTextString()
        compositeSubscription.add(
            apiManager.start(userEmail)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onEmailCodeSent, ::onEmailCodeError)
        )

    }

    /**
     * The response body is not read. Success reveals the code field and the not-received and
     * verify buttons, and sets state 1 so back works again.
     */
    private fun onEmailCodeSent(response: CoinalertResponse<CoinalertResponseData>) {
        loginState = 1
        pbWaitForEmailCode.hide()
        emailCodeLayout.show()
        btNotReceived.show()
        btVerifyCode.show()
        showSnackbarText(
            contentView, String.format(
                getString(R.string.text_normal_email_sent),
                userEmail
            )
        )
    }

    /**
     * Reverses what onSendCodeClick hid, so the user can edit the address and retry.
     */
    private fun onEmailCodeError(throwable: Throwable) {
        loginState = 1
        tvPrivacyPolicyEmail.show()
        emailLayout.show()
        btSendCode.show()
        runIfPlayServicesAvailable(actionAvailable = { btGoogleLogin.show() })
        pbWaitForEmailCode.hide()
        showError(throwable)
        showSnackbarText(contentView, throwable.message.toString())

    }

    /**
     * Full return to mode selection. It is shared by the back key in states 1 and 2 and by the
     * anonymous cancel button.
     */
    private fun showLoginForm() {
        tvLoginTitle.text = getString(R.string.text_simple_login)
        resetLoginForm(true)
        clAnonymousLogin.hide()
        clEmailCodeLogin.hide()
        clSelectLoginMode.show()
        loginState = 0
    }

    private fun validateEmail(): Boolean {
        var valid = true
        val emailText = email.getTextString()

        if (emailText.isEmpty()) {
            emailLayout.error = getString(R.string.text_normal_fill_this_field)
            valid = false
        } else if (!Pattern.compile("^([\\w.-]+@([\\w-]+\\.+)+\\w{2,})$", Pattern.CASE_INSENSITIVE)
                .matcher(emailText).find()
        ) {
            emailLayout.error = getString(R.string.text_normal_email_is_invalid)
            valid = false
        }

        return valid
    }

    /**
     * Requires exactly six digits: "123456" passes, while "12345" or "12a456" fails.
     */
    private fun validateCode(): Boolean {
        var valid = true
        val code = emailCode.getTextString()

        if (code.isEmpty()) {
            emailCodeLayout.error = getString(R.string.text_normal_fill_this_field)
            valid = false
        } else if (!Pattern.compile("^\\d{6}$", Pattern.CASE_INSENSITIVE).matcher(code).find()) {
            emailCodeLayout.error = getString(R.string.text_normal_code_is_invalid)
            valid = false
        }

        return valid
    }

    /**
     * The progress bar stays visible while the token is fetched. The completion listener then
     * either starts the API call or goes straight to the error path.
     */
    private fun fetchPushTokenAndRegister(deviceId: String) {

        pbWaitForEmailCode.show()
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener {
                // FCM registration token; without one the request fails as a refused login would
                if (!it.isSuccessful) {
                    // A failed task that carries no exception is given a CancellationException, so
                    // the error handler always receives a Throwable.
                    onAnonymousLoginError(it.exception ?: CancellationException())
                    return@addOnCompleteListener
                }
                val token: String = it.result!!
                compositeSubscription.add(
                    apiManager
                        .startAnonymous(deviceId, token)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(::onAnonymousLoginSuccess, ::onAnonymousLoginError)
                )
            }
    }

    /**
     * Stores the returned hash under "HASH", opens MainActivity and finishes this activity, so
     * back does not return to login.
     */
    private fun onAnonymousLoginSuccess(response: CoinalertResponse<CheckCodeResponseData>) {

        //store access token in pref
        val checkCodeResponseData = response.data
        PrefStore.put("HASH", checkCodeResponseData.hash)
        ActivityLauncher.launch(this, MainActivity::class.java)
        finish()

    }

    /**
     * Restores state 2 and re-enables the anonymous buttons so the user can retry or cancel.
     */
    private fun onAnonymousLoginError(throwable: Throwable) {

        loginState = 2
        pbWaitForEmailCode.hide()
        anonymousLoginContinueButton.enableButton()
        anonymousLoginContinueButton.text = getString(R.string.text_normal_yes_continue)
        anonymousLoginCancelButton.enableButton()
        showError(throwable)
        showSnackbarText(contentView, throwable.message.toString())

    }

    /**
     * getToken(false) does not force a refresh, so a cached installation token is reused while it
     * is still valid.
     */
    private fun requestInstallationToken() {
        pbWaitForEmailCode.show()
        btVerifyCode.hide()
        FirebaseInstallations.getInstance()
            .getToken(false)
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    onCheckCodeError(task.exception ?: CancellationException())
                    return@addOnCompleteListener
                }
                val installationToken: String = task.result.token
                // The invite parameter reads REFERRER from PrefStore. When none is stored, the
                // string template renders null, giving the literal "coinalert_invite=null".
                compositeSubscription.add(
                    apiManager
                        .checkCode(
                            userEmail, emailCode.getTextString(), installationToken,
                            "coinalert_invite=${PrefStore.get("REFERRER") as String?}"
                        )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(::onCheckCodeSuccess, ::onCheckCodeError)
                )

            }
    }

    /**
     * Ends the same way as the anonymous path, after first hiding the progress bar: save the hash,
     * open MainActivity, finish.
     */
    private fun onCheckCodeSuccess(response: CoinalertResponse<CheckCodeResponseData>) {

        pbWaitForEmailCode.hide()
        //store access token in pref
        val checkCodeResponseData = response.data
        PrefStore.put("HASH", checkCodeResponseData.hash)
        ActivityLauncher.launch(this, MainActivity::class.java)
        finish()

    }

    /**
     * Returns to state 1 with the verify button visible again; the entered code stays in its field
     * for correction.
     */
    private fun onCheckCodeError(throwable: Throwable) {
        loginState = 1
        pbWaitForEmailCode.hide()
        btVerifyCode.show()
        showError(throwable)
        showSnackbarText(contentView, throwable.message.toString())
    }

}
