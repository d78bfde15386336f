// Stand-in for Firebase Crashlytics (crash reports go to Google's servers): keeps what it is given.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {

    /**
     * Readable here; the real class exposes no such list.
     */
    val logs = mutableListOf<String>()
    val exceptions = mutableListOf<Throwable>()

    fun log(message: String) {
        logs.add(message)
    }

    fun recordException(throwable: Throwable) {
        exceptions.add(throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
