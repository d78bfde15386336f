/*
 * Shows every app screen in one container. A drawer item picks a screen, and showFragment puts in
 * a CoinalertFragment for a web page path or a SettingsFragment, adding a named back stack entry
 * each time. currentFragment and selectedNavId track what the container shows: showFragment sets
 * them, the back stack listener resets them after a pop, and onRestoreInstanceState reloads them
 * after recreation. Back first goes through the web page's own history, then pops fragments, and
 * on the last screen it needs a second press within three seconds to exit. onUrlLoaded keeps the
 * drawer's checked item matched to the page the web view reached.
 */
package org.telribex.coinalertme.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.annotation.IdRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.navigation.NavigationView
import app.base.BaseActivity
import app.fragments.CoinalertFragment
import app.fragments.SettingsFragment
import app.data.PrefStore
import app.dialogs.createConfirm
import app.nav.ActivityLauncher
import app.util.getStringPreference
import app.util.hide
import app.util.postDelayed
import app.util.show
import app.web.UrlListener
import org.telribex.coinalertme.R
import java.net.URL

class MainActivity : BaseActivity(),
        NavigationView.OnNavigationItemSelectedListener,
        UrlListener {

    /**
     * Set by showFragment, the back stack listener or onRestoreInstanceState; onBackPressed casts
     * it to CoinalertFragment on every screen except settings.
     */
    private lateinit var currentFragment: Fragment
    /**
     * The drawer id last passed to showFragment, or the one that a pop brings back. It is saved
     * across recreation under "ACTIVITY_STATE_KEY_FRAGMENT_ID".
     */
    private var selectedNavId = R.id.coinalertWeb
    /**
     * True for three seconds after a first back press on the last screen; a second press inside
     * that window closes the app.
     */
    private var exitPending = false

    /**
     * These getters call findViewById on each access instead of caching the view.
     */
    private val toolbar: Toolbar
        get() = findViewById(R.id.toolbar)

    private val drawerLayout: DrawerLayout
        get() = findViewById(R.id.drawerLayout)

    private val navigationView: NavigationView
        get() = findViewById(R.id.navigationView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        setupDrawer()
        // A pop shows the entry below again: follow its fragment and drawer item. The last pop,
        // on exit, leaves none.
        supportFragmentManager.addOnBackStackChangedListener {
            val entries = supportFragmentManager.backStackEntryCount
            if (entries > 0) {
                currentFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
                // Entry names are either "SETTINGS" or the drawer id written as a decimal string,
                // so toInt gives back the id that showFragment was called with.
                val name = supportFragmentManager.getBackStackEntryAt(entries - 1).name
                selectedNavId = if (name == "SETTINGS") R.id.settings else name!!.toInt()
                navigationView.setCheckedItem(selectedNavId)
            }
        }
        // A recreated activity gets its fragment and back stack back from the fragment manager;
        // onRestoreInstanceState takes them up.
        if (savedInstanceState != null) return

        // Launch priority is the NEW_ALERT_ACTION create page first, then a page path from the
        // push extra, then the default item.
        if (null != intent.action && intent.action == "NEW_ALERT_ACTION") {
            // A launch with this action opens the create-alert page directly and checks its drawer
            // item.
            selectedNavId = R.id.addAlert
            showFragment(selectedNavId)
        } else if (null != intent.getStringExtra("FIREBASE_CDM_NEW_MESSAGE")) {
            val pathName = intent.getStringExtra("FIREBASE_CDM_NEW_MESSAGE")
            selectedNavId = R.id.coinalertWeb
            // View.NO_ID matches no drawer case, so showFragment takes its path branch and opens
            // the page named by the extra; it also sets selectedNavId to that id.
            showFragment(View.NO_ID, pathName)
        } else {
            selectedNavId = R.id.coinalertWeb
            showFragment(selectedNavId)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The fragment manager restores the fragment itself, so only the id kept in
        // onSaveInstanceState needs reading here.
        selectedNavId = savedInstanceState.getInt("ACTIVITY_STATE_KEY_FRAGMENT_ID")
        currentFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
        // Toolbar visibility is not restored by this code, so it is hidden again for every web
        // screen.
        if (selectedNavId != R.id.settings) toolbar.hide()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("ACTIVITY_STATE_KEY_FRAGMENT_ID", selectedNavId)
    }

    /**
     *
     * Handles Fragments and material drawer behavior
     *
     */

    // Handles back events
    override fun onBackPressed() {
        // On settings, back never pops the stack; it goes straight to the double-press exit, with
        // a long toast.
        if (selectedNavId == R.id.settings) {
            if (exitPending) {
                // the user has executed a back selection quickly,
                // so invoke the system action
                super.onBackPressed()
                // finishAffinity closes this activity and every activity below it in the same
                // task.
                finishAffinity()
            } else {
                // display toast instructing how to exit if a second
                // BACK key is hit
                val toast = Toast.makeText(this, getString(R.string.text_normal_press_back_to_exit), Toast.LENGTH_LONG)
                toast.show()
                exitPending = true

                // 3 seconds
                postDelayed(3 * 1000L) { exitPending = false }
            }
        } else {
            // The web page's history comes first, so back moves through earlier pages before any
            // fragment is removed.
            if ((currentFragment as CoinalertFragment).hasHistory()) {
                (currentFragment as CoinalertFragment).goBack()
            } else if (supportFragmentManager.backStackEntryCount > 1) {
                // If settings is anywhere on the stack, its entry and all entries above it are
                // popped together; for example, with alerts, settings, profile on the stack, back
                // returns to alerts.
                if (supportFragmentManager.findFragmentByTag("SETTINGS") != null) {
                    supportFragmentManager.popBackStack("SETTINGS", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                } else {
                    // Removes one entry; the back stack listener then updates currentFragment and
                    // the checked drawer item.
                    supportFragmentManager.popBackStack()
                }
            } else {
                // Only one entry is left, and popping it would empty the container, so exit needs
                // a confirmed second press instead.
                if (exitPending) {
                    // the user has executed a back selection quickly,
                    // so invoke the system action
                    super.onBackPressed()
                    finishAffinity()
                } else {
                    // display toast instructing how to exit if a second
                    // BACK key is hit
                    val toast = Toast.makeText(this, getString(R.string.text_normal_press_back_to_exit), Toast.LENGTH_SHORT)
                    toast.show()
                    exitPending = true
                    // 3 seconds
                    postDelayed(3 * 1000L) { exitPending = false }
                }
            }
        }
    }

    override fun onUrlLoaded(url: String) {
        // Only the URL's path counts, so any query or fragment is ignored, and leading slashes are
        // trimmed; for example, a path of "/faq-ru" matches the faq item.
        val path = URL(url).path
        when (path.trimStart('/')) {
            "alerts" -> navigationView.setCheckedItem(R.id.coinalertWeb)
            "alerts-logs" -> navigationView.setCheckedItem(R.id.logs)
            "create" -> navigationView.setCheckedItem(R.id.addAlert)
            "edit" -> navigationView.setCheckedItem(R.id.addAlert)
            "profile" -> navigationView.setCheckedItem(R.id.profile)
            "faq-en" , "faq-ru" -> navigationView.setCheckedItem(R.id.faq)
            "tools/crypto-currency-converter" -> navigationView.setCheckedItem(R.id.tools_converter)
            "help-en" , "help-ru" -> navigationView.setCheckedItem(R.id.help)
            else -> navigationView.setCheckedItem(selectedNavId)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        drawerLayout.closeDrawer(navigationView)
        // Logout, share and rate return early and never touch the fragment container.
        if (item.itemId == R.id.logout) {
            createConfirm(R.string.text_normal_are_you_sure, R.string.text_normal_log_out) {
                positiveButton(android.R.string.yes) {
                    // Clearing "HASH" is what other screens, such as the widget setup, treat as
                    // being logged out.
                    PrefStore.put("HASH", "")
                    ActivityLauncher.launch(this@MainActivity, LoginActivity::class.java)
                    finish()
                }
                negativeButton(android.R.string.no) {
                    // Tapping no puts the check back on the current screen's item, since tapping
                    // logout had moved it.
                    navigationView.setCheckedItem(selectedNavId)
                }
                setCancelable(false)
            }.show()
            return true
        } else if(item.itemId == R.id.share) {
            val sharingContent = getString(R.string.text_long_share_content)
            val shareIntent = Intent()
            shareIntent.putExtra(Intent.EXTRA_TEXT, sharingContent)
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = "text/plain"
            // Sends the share text as plain text through ACTION_SEND, letting the system offer
            // apps that accept it.
            startActivity(shareIntent)
            return true
        } else if(item.itemId == R.id.rate) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.telribex.coinalertme")))
            return true
        }
        // Every other item, settings included, becomes a fragment switch.
        showFragment(item.itemId)
        return true
    }

    private fun setupDrawer() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.text_simple_drawer_open, R.string.text_simple_drawer_close)
        // With the drawer indicator off, the custom menu icon shows instead, and its clicks reach
        // only the listener below.
        toggle.isDrawerIndicatorEnabled = false
        toggle.setHomeAsUpIndicator(R.drawable.ic_menu)
        toggle.setToolbarNavigationClickListener { toggleDrawer(it) }

        drawerLayout.addDrawerListener(toggle)
        navigationView.inflateHeaderView(R.layout.navigation_header)
        navigationView.setNavigationItemSelectedListener(this)
    }

    private fun toggleDrawer(view: View) {
        // Only opens the drawer; it is closed by a swipe or by onNavigationItemSelected.
        drawerLayout.openDrawer(navigationView)
    }

    private fun showFragment(@IdRes navId: Int, path: String? = null) {
        // Each branch also sets the toolbar: it is hidden for web pages and shown with a title for
        // settings.
        val fragment = when (navId) {
            R.id.coinalertWeb -> {
                toolbar.hide()
                CoinalertFragment.newInstance("alerts")
            }
            R.id.addAlert -> {
                toolbar.hide()
                CoinalertFragment.newInstance("create")
            }
            R.id.profile -> {
                toolbar.hide()
                CoinalertFragment.newInstance("profile")
            }
            R.id.faq -> {
                toolbar.hide()
                // The stored language is added to the page name, so "ru" gives "faq-ru", which
                // onUrlLoaded maps back to the faq item.
                CoinalertFragment.newInstance(String.format("faq-%s", getStringPreference("appLanguage", this)))
            }
            R.id.logs -> {
                toolbar.hide()
                CoinalertFragment.newInstance("alerts-logs")
            }
            R.id.tools_converter -> {
                toolbar.hide()
                CoinalertFragment.newInstance("tools/crypto-currency-converter")
            }
            R.id.help -> {
                toolbar.hide()
                CoinalertFragment.newInstance(String.format("help-%s", getStringPreference("appLanguage", this)))
            }
            R.id.settings -> {
                toolbar.title = getString(R.string.text_simple_settings)
                toolbar.show()
                SettingsFragment()
            }
            else -> {
                if (path != null) {
                    toolbar.hide()
                    CoinalertFragment.newInstance(path)
                } else {
                    // Used when the id is not a known drawer item and no path is given.
                    Fragment()
                }
            }
        }
        val fragmentManager = supportFragmentManager
        // Only settings gets a tag, so onBackPressed can find it with
        // findFragmentByTag("SETTINGS").
        val fragmentTransaction = fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.fragmentContainer, fragment, if (navId == R.id.settings) "SETTINGS" else null)
        // Every switch adds a back stack entry, named by its drawer id, so back steps through
        // earlier screens.
        fragmentTransaction.addToBackStack(if (navId == R.id.settings) "SETTINGS" else "$navId")
        fragmentTransaction.commit()
        // Set right away because commit runs later, and onBackPressed and onUrlLoaded read these
        // fields before the listener would fire.
        currentFragment = fragment
        selectedNavId = navId
    }
}
