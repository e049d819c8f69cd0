/*
 * Checks how openAsset routes an asset by its type and URL, reading each resulting Intent through
 * started(). Editions and videos get their own screens with the id as an extra. Links, typeless
 * web URLs and unrecognised article URLs open in ExternalWebViewActivity, and a mailto link goes
 * out as ACTION_VIEW.
 */
package com.callavia.android.utilities

import android.content.Intent
import com.callavia.android.TestServer
import com.callavia.android.articledetail.ArticleDetailActivity
import com.callavia.android.base.ExternalWebViewActivity
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.started
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppUtilTest {
    @Test
    fun openAssetPicksTheScreenByTypeAndBrowsesUnknownLinks() {
        TestServer.use()
        fun open(id: String, type: String, url: String = ""): Intent {
            openAsset(RuntimeEnvironment.getApplication(), id, type, "test", url)
            return started()
        }
        fun browses(next: Intent, url: String) {
            assertEquals(ExternalWebViewActivity::class.java.name, next.component!!.className)
            assertEquals(url, next.getStringExtra(ExternalWebViewActivity.URL))
        }
        val page = TestServer.baseUrl + "about"
        assertEquals("edition-1", open("edition-1", "edition").getStringExtra("edition_id"))
        assertEquals("video-1", open("video-1", "video").getStringExtra(ArticleDetailActivity.ARTICLE_ID))
        browses(open("link-1", "link", page), page)
        browses(open("", "", page), page)
        assertEquals(Intent.ACTION_VIEW, open("", "", "mailto:desk@example.com").action)
        // Once the admin base URL points elsewhere, an article URL on the test server is no longer
        // taken as the app's own and is browsed instead.
        Prefs.setAdminBaseUrl("http://127.0.0.1:9/")
        val known = TestServer.baseUrl + "news/article-1.html"
        browses(open("", "", known), known)
    }
}
