// Stand-in for the view accessors that the Kotlin Android Extensions compiler plugin generated
// from layout/activity_login.xml; that plugin can't run with this Kotlin.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.telribex.coinalertme.R

/**
 * Every read here calls findViewById again, whereas the plugin's generated accessors cache each
 * view per activity after the first lookup.
 */
val Activity.tvLoginTitle: TextView get() = findViewById(R.id.tvLoginTitle)
val Activity.tvLoginMessage: TextView get() = findViewById(R.id.tvLoginMessage)
val Activity.clSelectLoginMode: LinearLayout get() = findViewById(R.id.clSelectLoginMode)
val Activity.tvEmailLoginOption: TextView get() = findViewById(R.id.tvEmailLoginOption)
val Activity.btShowEmailLogin: Button get() = findViewById(R.id.btShowEmailLogin)
val Activity.tvAnonymousLoginOption: TextView get() = findViewById(R.id.tvAnonymousLoginOption)
val Activity.btShowAnonymousLogin: Button get() = findViewById(R.id.btShowAnonymousLogin)
val Activity.clEmailCodeLogin: LinearLayout get() = findViewById(R.id.clEmailCodeLogin)
val Activity.emailLayout: TextInputLayout get() = findViewById(R.id.emailLayout)
val Activity.email: EditText get() = findViewById(R.id.email)
val Activity.btGoogleLogin: Button get() = findViewById(R.id.btGoogleLogin)
val Activity.btSendCode: Button get() = findViewById(R.id.btSendCode)
val Activity.tvPrivacyPolicyEmail: TextView get() = findViewById(R.id.tvPrivacyPolicyEmail)
val Activity.emailCodeLayout: TextInputLayout get() = findViewById(R.id.emailCodeLayout)
val Activity.emailCode: EditText get() = findViewById(R.id.emailCode)
val Activity.btVerifyCode: Button get() = findViewById(R.id.btVerifyCode)
val Activity.btNotReceived: Button get() = findViewById(R.id.btNotReceived)
val Activity.tvPrivacyPolicyCode: TextView get() = findViewById(R.id.tvPrivacyPolicyCode)
val Activity.clAnonymousLogin: LinearLayout get() = findViewById(R.id.clAnonymousLogin)
val Activity.tvAnonymousInfo: TextView get() = findViewById(R.id.tvAnonymousInfo)
val Activity.anonymousLoginContinueButton: Button get() = findViewById(R.id.anonymousLoginContinueButton)
val Activity.anonymousLoginCancelButton: Button get() = findViewById(R.id.anonymousLoginCancelButton)
val Activity.pbWaitForEmailCode: ProgressBar get() = findViewById(R.id.pbWaitForEmailCode)
