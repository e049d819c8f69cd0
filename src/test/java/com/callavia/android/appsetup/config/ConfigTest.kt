/*
 * Checks how the config objects read the stored main and profile configurations. With nothing
 * stored they give defaults; once JSON is stored they give parsed colours, visibilities and flags.
 * It also checks which ad unit an article or card gets from the overrides. Values follow the
 * latest Prefs call with no reload step, so each assertion reflects the JSON set just before it.
 */
package com.callavia.android.appsetup.config

import android.graphics.Color
import android.view.View
import com.callavia.android.articledetail.model.Article
import com.callavia.android.db.Prefs
import com.callavia.android.feed.model.Card
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    @Test
    fun emptyValuesGiveDefaultsAndFlagsNeedOne() {
        val c = CustomizationConfig
        // Nothing is stored yet, so each colour is its default.
        assertEquals(listOf(Color.WHITE, Color.BLACK, 0xFF1565C0.toInt(), Color.GRAY),
            listOf(c.navBarBackgroundColor, c.navBarTextColor, c.buttonColor, c.sectionIndicatorColor))
        assertEquals(View.VISIBLE, c.blockSourceVisibility)
        assertEquals(1, MonetizationConfig.bannerAdInterval); assertNull(MonetizationConfig.eEditionAdUnit)
        assertNull(NavigationConfig.rememberMe)
        Prefs.setMainConfig("""{"setup":{"accent_color":"#00FF00","banner_ad_interval":4}}""")
        Prefs.setProfileConfig("""{"customization":{"navigation_element_settings":{"nav_bar_bg_color":"#112233",
            "nav_bar_text_color":"zz"},"block_card_settings":{"source_appearance":1},"general_settings":{"disable_login":2}},
            "monetization":{"eedition_page_ads":{"enable_settings":"1","eedition_reader_sticky_ad_unit":"/e"}},
            "navigation":{"login_subscribe":{"remember_me":"0"}}}""")
        // "zz" is no colour, so the text colour stays at its default black; the button colour
        // comes from the main config's accent_color.
        assertEquals(listOf(0xFF112233.toInt(), Color.BLACK, Color.GREEN), listOf(c.navBarBackgroundColor, c.navBarTextColor, c.buttonColor))
        // source_appearance 1 hides the block source, while disable_login 2 does not count as set,
        // because the flags turn on only with 1.
        assertEquals(View.GONE, c.blockSourceVisibility); assertFalse(c.isLoginDisabled)
        // The interval comes from the main config; the e-edition unit appears even though
        // enable_settings is given as the string "1".
        assertEquals(4, MonetizationConfig.bannerAdInterval); assertEquals("/e", MonetizationConfig.eEditionAdUnit)
        // "0" gives false, not the null returned when the value is absent.
        assertEquals(false, NavigationConfig.rememberMe)
    }

    @Test
    fun adUnitOverridesMatchKeywordsOrSections() {
        Prefs.setMainConfig("""{"setup":{"banner_ad_unit":"/main"}}""")
        val art = { k: String, s: String -> Article(keywords = listOf(k), sections = listOf(s)) }
        // With no profile overrides, the article unit falls back to the main config's banner unit.
        assertEquals("/main", MonetizationConfig.getArticleAdUnit(art("local", "")))
        Prefs.setProfileConfig("""{"monetization":{"article_page_ads":{"enable_settings":1,"inline_article_ad_unit":"/def",
            "ad_unit_overrides":["x",{"keywords":"Sports, Local","inline_ad_unit":"/kw"},
            {"sections":"news","sticky_ad_unit":"/ns"}]},"video_ads":{"enable_settings":1,"video_ad_unit":"/v",
            "ad_unit_overrides":[{"sections":"news","ad_unit":"/vn"}]}}}""")
        // The non-object entry "x" is passed over; "local" matches "Sports, Local" after the list
        // is split on commas, regardless of case.
        assertEquals("/kw", MonetizationConfig.getArticleAdUnit(art("local", "News")))
        // Only the section override matches, and it has no inline unit, so the default "/def"
        // applies.
        assertEquals("/def", MonetizationConfig.getArticleAdUnit(art("x", "News")))
        // Sections also match regardless of case: "News" picks the sticky unit of the "news"
        // override.
        assertEquals("/ns", MonetizationConfig.getArticleStickyAdUnit(art("x", "News")))
        assertEquals("/vn", MonetizationConfig.getVideoAdUnit(Card(section = "news")))
    }

    @Test
    fun baseUrlComesFromAdminSettingElseResource() {
        // With no admin setting, the resource value is used.
        assertEquals("http://127.0.0.1:8080/", AdminConfig.baseUrl)
        Prefs.setAdminBaseUrl("http://h:1")
        // A missing trailing slash is added.
        assertEquals("http://h:1/", AdminConfig.baseUrl)
    }
}
