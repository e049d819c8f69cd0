/*
 * Pins down how the JSON helpers and parsers treat missing, null, mistyped and malformed input:
 * each tested case falls back to an empty value rather than throwing. The first test covers the
 * getter helpers on one object. The second covers the top-level parsers and the fallbacks inside
 * app config, and the third covers article content, navigation tabs, offers and prompts.
 */
package com.callavia.android.utilities.network

import com.callavia.android.appsetup.model.Prompt
import com.google.gson.JsonParser
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonParsersTest {
    /**
     * Parses text that must be a JSON object; anything else fails here, before the code under test
     * runs.
     */
    private fun j(s: String) = JsonParser.parseString(s).asJsonObject

    @Test
    fun helpersGiveEmptyValuesForMissingNullAndWrongKinds() {
        val o = j("""{"n":null,"o":{"a":1},"a":["x"],"s":"7","i":5,"d":2.7,"t":"true","x":"abc","l":["a",1,null,{},true]}""")
        // A missing key, JSON null, an object and an array all read as an empty string, zero or
        // false from the scalar getters.
        for (k in listOf("none", "n", "o", "a")) {
            assertEquals("", getString(o, k)); assertEquals(0, getInt(o, k)); assertFalse(getBoolean(o, k))
            assertEquals(0.0, getDouble(o, k), 0.0); assertEquals(0L, getLong(o, k))
        }
        // A string is neither object nor array, so it reads as empty, like a missing key.
        for (k in listOf("none", "n", "s")) {
            assertEquals(0, getJsonObject(o, k).size()); assertEquals(0, getJsonArray(o, k).size())
            assertTrue(getStringArray(o, k).isEmpty())
        }
        assertEquals(0, getJsonObject(o, "a").size()); assertEquals(0, getJsonArray(o, "o").size())
        // Numeric strings convert, so "7" gives 7, and 2.7 is cut to 2, not rounded up to 3.
        assertEquals(7, getInt(o, "s")); assertEquals(2, getInt(o, "d"))
        assertEquals(0, getInt(o, "x")); assertEquals("5", getString(o, "i"))
        assertTrue(getBoolean(o, "t")); assertFalse(getBoolean(o, "i"))
        // In the mixed array the string, number and boolean come back as text, while null and the
        // object are dropped.
        assertEquals(listOf("a", "1", "true"), getStringArray(o, "l"))
    }

    @Test
    fun brokenConfigReadsAsEmptyAndAppConfigFallbacksHold() {
        for (bad in listOf("", "not json", "[1]", "null")) {
            // Empty text, non-JSON, an array and a JSON null must each parse exactly like an empty
            // object.
            assertEquals(parseAppConfig("{}"), parseAppConfig(bad))
            assertEquals(parseCustomization("{}"), parseCustomization(bad))
            assertEquals(parseMonetization("{}"), parseMonetization(bad))
            assertTrue(parseOffers(bad).isEmpty() && parsePrompts(bad).isEmpty())
        }
        val c = parseAppConfig("""{"setup":{"text_color":"dark","header_text_color":"Dark","paywall":{"paywall_description":"x"}},
            "paywall":{"paywall_description":"Pay"},"weather":{},"pinned_content":{"blocks":["x",{}]},
            "breaking_news":{"blocks":[{"card_bg_color":"","background_color":"#102030","show_related":"enabled",
            "show_img":"yes","assets":[1,{"uuid":"c1"}]}]},
            "topics":[{"url":"","feed_url":"f","children":[{"children":[{"url":"u","feed_url":"g"}]}]}]}""")
        assertEquals(-16777216, c.primaryTextColor); assertEquals(-1, c.headerTextColor)
        // The top-level paywall description wins over the one under setup. An empty weather block
        // still shows weather, and pinned blocks holding only a string and an empty object give no
        // pinned content.
        assertEquals("Pay", c.paywallMessage); assertTrue(c.weatherConfigDisplay); assertNull(c.pinnedContent)
        val b = c.breakingNews!!
        // card_bg_color is empty, so background_color is used with full alpha: "#102030" becomes
        // 0xFF102030. "enabled" turns show_related on, while "yes" leaves show_img off.
        assertEquals(0xFF102030.toInt(), b.backgroundColor); assertTrue(b.showRelated); assertFalse(b.showImg)
        // The bare number 1 among the assets is skipped.
        assertEquals(listOf("c1"), b.assets.map { it.uuid })
        val t = c.topics.single()
        // An empty url falls back to feed_url. Nested topics are subsections and the top one is
        // not, and a url that is present is kept over feed_url.
        assertEquals("f", t.url); assertFalse(t.isSubsection)
        val leaf = t.children.single().children.single()
        assertTrue(t.children.single().isSubsection && leaf.isSubsection); assertEquals("u", leaf.url)
        assertFalse(parseAppConfig("""{"weather":{"config_display":false}}""").weatherConfigDisplay)
    }

    @Test
    fun contentListsAndFlagsFollowTheirFallbacks() {
        fun content(s: String) = parseArticleContent(j(s)).content
        assertEquals("5", content("""{"content":5}""")); assertEquals("", content("""{"content":null}"""))
        // Array content is joined in order, taking strings as they are and objects by their own
        // content field.
        assertEquals("<p>a</p><p>b</p>", content("""{"content":["<p>a</p>",{"content":"<p>b</p>"}]}"""))
        val nav = parseNavigation("""{"navigation":{"general":{"on_boarding":"1"},"reader_experience":{"reader_appearance":true},
            "tabs":{"tab1":{"type":"home"},"tab2":{"type":""},"tab3":{"type":"eedition"},"tab6":{"type":"x"}}}}""")
        // The tab with an empty type and tab6 are both left out.
        assertEquals(listOf("home", "eedition"), nav.tabSettings.map { it.type })
        // The string "1" turns onboarding on, while reader_appearance placed under
        // reader_experience still reads as off.
        assertTrue(nav.enableOnboarding); assertFalse(nav.readerAppearance)
        // Only "a" comes back; neither the bare 1 nor the "b" after it is listed.
        assertEquals(listOf("a"), parseOffers("""{"offer_config":{"offers":[{"id":"a"},1,{"id":"b"}]}}""").map { it.id })
        val prompts = parsePrompts("""{"prompts":{"reviews":{"enabled":2},"upgrade":{"enabled":1}}}""")
        // enabled 1 keeps the upgrade prompt, while enabled 2 drops the reviews prompt.
        assertEquals(Prompt.Type.UPGRADE, prompts.single().type)
    }
}
