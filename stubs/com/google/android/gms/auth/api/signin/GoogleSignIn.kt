// Stand-in for Google Sign-In (a sign-in service that can't run here): the sign-in intent asks the
// host's account picker for a Google account; its result gives the account with that e-mail,
// else fails with an ApiException carrying a status code.
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInOptions private constructor() {

    class Builder(options: GoogleSignInOptions) {
        fun requestEmail() = this

        /**
         * Ignores the given options and requestEmail, unlike the real Builder, whose build carries
         * them.
         */
        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInAccount(val email: String?)

class GoogleSignInClient internal constructor() {

    val signInIntent: Intent
        get() = AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)

    /**
     * Finishes at once without clearing any account, unlike the real client.
     */
    fun signOut(): Task<Void> = Tasks.forResult(null)

    fun revokeAccess(): Task<Void> = Tasks.forResult(null)
}

object GoogleSignIn {

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient()

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED)))
        return Tasks.forResult(GoogleSignInAccount(email))
    }
}
