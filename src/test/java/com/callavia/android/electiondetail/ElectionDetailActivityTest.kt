/*
 * Checks that each of three election assets opens ElectionDetailActivity with one of three layouts
 * and its HTML description. Each case is an asset id, the title expected in that layout's title
 * view, and the start of the expected description text. The case's index in the list picks the
 * layout: 0 is the candidate layout, 1 the vertical one and 2 the horizontal one.
 */
package com.callavia.android.electiondetail

import android.app.Application
import androidx.core.view.isVisible
import androidx.test.core.app.ApplicationProvider
import com.callavia.android.TestServer
import com.callavia.android.nextActivity
import com.callavia.android.utilities.openAsset
import com.callavia.android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ElectionDetailActivityTest {
    @Test
    fun eachElectionItemShowsItsOwnLayoutWithTheHtmlDescription() {
        TestServer.use()
        val app: Application = ApplicationProvider.getApplicationContext()
        val cases = listOf(
            listOf("election-candidate", "Ana Li (incumbent), mayor", "Ana Li has been mayor since 2022.\nPriorities"),
            listOf("election-measure", "Measure B: parking levy renewal", "A yes vote renews"),
            listOf("election-race", "City council, district 3", "Three candidates are running for the open seat.\nRosa Diaz")
        )
        for ((layout, case) in cases.withIndex()) {
            val (id, title, description) = case
            openAsset(app, id, "election", "test", "")
            val b = (nextActivity() as ElectionDetailActivity).binding
            // The description is filled in after the asset loads, so the checks wait for it.
            assertTrue(waitUntil { b.tvDescription.text.isNotEmpty() })
            // Exactly the layout at the case's index must be visible. For example, index 1 expects
            // [false, true, false] for the candidate, vertical and horizontal views.
            assertEquals(listOf(0, 1, 2).map { it == layout }, listOf(b.clCandidate, b.clVertical, b.clHorizontal).map { it.isVisible })
            assertEquals(title, listOf(b.tvCandidateName, b.tvVerticalTitle, b.tvHorizontalTitle)[layout].text.toString())
            // The actual text is the failure message. Only the start is compared because the
            // description runs on past the expected prefix.
            assertTrue(b.tvDescription.text.toString(), b.tvDescription.text.startsWith(description))
        }
    }
}
