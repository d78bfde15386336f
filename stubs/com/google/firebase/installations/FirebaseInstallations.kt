// Stand-in for Firebase Installations (needs Google's servers): the installation token is made
// on this device.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class InstallationTokenResult(val token: String)

class FirebaseInstallations private constructor() {

    private val installationToken = UUID.randomUUID().toString()

    /**
     * Ignores forceRefresh and always returns the same token, unlike the real method.
     */
    fun getToken(forceRefresh: Boolean): Task<InstallationTokenResult> =
        Tasks.forResult(InstallationTokenResult(installationToken))

    companion object {
        private val instance = FirebaseInstallations()

        @JvmStatic
        fun getInstance() = instance
    }
}
