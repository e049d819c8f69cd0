package com.callavia.android.appsetup.config

import android.content.Context
import com.callavia.android.appsetup.model.Config
import com.callavia.android.db.Prefs
import com.callavia.android.utilities.network.parseAppConfig

/**
 * The main config stored at launch.
 */
object AppConfig {
    private val stored = StoredConfig(Prefs::getMainConfig, ::parseAppConfig)

    val config: Config
        get() = stored.get()

    /** Articles opened since the last interstitial ad. */
    var articleViewCount = 0

    /**
     * The configured default image for the screen's size (large on tablets), else any other size;
     * null when none is set.
     */
    fun getDefaultImageUrl(context: Context): String? {
        val image = config.defaultImage
        val preferred = if (context.resources.configuration.smallestScreenWidthDp >= 600) image.lg else image.md
        return listOf(preferred, image.lg, image.md, image.sm).firstOrNull { it.isNotEmpty() }
    }
}
