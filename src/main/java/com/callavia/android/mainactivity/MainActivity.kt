/*
 * Builds the main screen's tabs from the navigation config and swaps each tab's screen, or a named
 * screen, into one container. It also routes the link or notification the app started with. Config
 * tab types with no screen here are dropped, and an empty config title falls back to the built-in
 * one. Named screens arrive through MainViewModel.screen and go on the back stack, which a tab
 * switch clears. The selected tab position is saved, so a recreated activity reselects it and
 * keeps the restored fragments.
 */
package com.callavia.android.mainactivity

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.callavia.android.R
import com.callavia.android.base.BaseActivity
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.ActivityMainBinding
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.fragment.HomeFragment
import com.callavia.android.mainactivity.fragment.ManageAccountFragment
import com.callavia.android.mainactivity.fragment.ManageWeatherFragment
import com.callavia.android.mainactivity.fragment.ProfileFragment
import com.callavia.android.mainactivity.fragment.TextSettingsFragment
import com.callavia.android.onboarding.fragment.ReadingFragment
import com.callavia.android.onboarding.fragment.TopicListFragment
import com.callavia.android.user.UserViewModel
import com.callavia.android.utilities.network.parseNavigation
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.showToast
import com.google.android.material.tabs.TabLayout
import org.greenrobot.eventbus.EventBus

/**
 * The main screen: a tab row over the navigation config's tabs that have a screen here (the home
 * feed and the profile; both when the config names neither), the screens the profile opens by
 * name, and the link or notification the app was started with.
 */
class MainActivity : BaseActivity() {
    lateinit var binding: ActivityMainBinding
    private val viewModel: MainViewModel by viewModels()
    private val userViewModel: UserViewModel by viewModels()
    /**
     * Each entry pairs a tab title with a factory for a new screen, and a tab's position indexes
     * this list.
     */
    private lateinit var tabs: List<Pair<String, () -> Fragment>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Example: config tabs "home" with an empty title and "weather" give one tab, titled from
        // R.string.tab_home. A config with no known type gives both built-in tabs, home then
        // profile.
        tabs = parseNavigation(Prefs.getProfileConfig()).tabSettings.mapNotNull { tab ->
            screens[tab.type]?.let { (title, screen) -> tab.title.ifEmpty { getString(title) } to screen }
        }.ifEmpty { screens.values.map { (title, screen) -> getString(title) to screen } }
        for ((title, _) in tabs) binding.tabs.addTab(binding.tabs.newTab().setText(title), false)
        // A recreated screen keeps the fragments the system restored.
        binding.tabs.getTabAt(savedInstanceState?.getInt(TAB) ?: 0)?.select()
        // The listener is added after the first selection, so that selection opens no screen.
        // Reselecting a tab rebuilds its screen.
        binding.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) = showTab(tab.position)
        })

        // A null or unknown name opens nothing. Any non-null name is reset to null, so a
        // re-attached observer does not open the screen a second time.
        viewModel.screen.observe(this) { name ->
            named[name]?.let { screen ->
                supportFragmentManager.beginTransaction().replace(R.id.frMain, screen()).addToBackStack(name).commit()
            }
            if (name != null) viewModel.screenOpened()
        }
        // After recreation the system restores the fragments and the intent has been handled, so
        // neither step runs again.
        if (savedInstanceState == null) {
            showTab(0)
            handleIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(TAB, binding.tabs.selectedTabPosition)
    }

    private fun showTab(position: Int) {
        // Popping the whole back stack removes named screens opened over the last tab, so back
        // cannot lead into them after a switch.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(R.id.frMain, tabs[position].second()).commit()
    }

    /**
     * A link closes the app's other screens, then opens its asset, or logs in when it is an
     * e-mail login link; notification extras open their asset.
     */
    private fun handleIntent(intent: Intent) {
        val link = intent.getStringExtra("link_data")
        when {
            link != null -> {
                EventBus.getDefault().post(Pair("link_data", link))
                if (link.contains("token=")) {
                    // Example: "...?token=abc&x=1" gives "abc". With no "&" after it, the rest of
                    // the link is the token.
                    logInByLink(link.substringAfter("token=").substringBefore('&'))
                } else {
                    openAsset(this, "", "", "link", link)
                }
            }
            // With no link, either notification key is enough, and all extras are passed on.
            intent.hasExtra("asset_id") || intent.hasExtra("url") -> openAssetFromNotification(intent.extras)
        }
    }

    private fun logInByLink(token: String) {
        userViewModel.authenticateByCode(token, "email_link")
        userViewModel.userLoggedIn.observe(this) {
            if (it) {
                showToast(getString(R.string.login_successful))
                // Resetting the flag keeps the toast from showing again for the same login.
                userViewModel.loginCompleted()
            }
        }
        userViewModel.showError.observe(this) {
            it?.let {
                DialogSimpleMessage.create(it, supportFragmentManager)
                // Clearing the message keeps the dialog from reappearing when the LiveData is
                // observed again.
                userViewModel.consumeError()
            }
        }
    }

    /**
     * A linked map keeps the fallback tabs in the order home, profile.
     */
    companion object {
        private const val TAB = "tab"

        /** The tab types that have a screen here, with their default titles. */
        private val screens = linkedMapOf<String, Pair<Int, () -> Fragment>>(
            "home" to (R.string.tab_home to { HomeFragment() }),
            "profile" to (R.string.tab_profile to { ProfileFragment() })
        )

        /** The screens the profile opens by name. */
        private val named = mapOf<String?, () -> Fragment>(
            "notificationslist" to { TopicListFragment.create(notifications = true) },
            "favorites" to { TopicListFragment.create(notifications = false) },
            "readingexperience" to { ReadingFragment() },
            "textsettings" to { TextSettingsFragment() },
            "manageweather" to { ManageWeatherFragment() },
            "manageaccount" to { ManageAccountFragment() }
        )
    }
}
