/*
 * create wraps the Application and start publishes it as application; reading application before
 * start throws, because the lateinit is still unset.
 */
package app.init

import android.app.Application

/** Makes the Application the context that the app's stores open with. */
class AppInitializer private constructor(private val app: Application) {

    fun start() {
        application = app
    }

    companion object {
        lateinit var application: Application
            private set

        fun create(app: Application) = AppInitializer(app)
    }
}
