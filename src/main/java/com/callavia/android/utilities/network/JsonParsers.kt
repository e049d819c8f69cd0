/*
 * Turns JSON text and Gson trees into the app's model objects: articles and their content, app and
 * section configuration, customization, monetization, navigation, feed blocks and cards, search,
 * weather, e-edition pages and offers. Entry points that take a String go through
 * getJsonFromString, which catches any Exception and then returns an empty object, so the lookups
 * that follow run against an object that may have no keys. Other entry points take an already
 * parsed JsonObject or JsonArray. Most values are read by key through the get* helpers, and nested
 * objects are reached by chaining getJsonObject calls. List parsers handle bad elements in one of
 * three ways, depending on the function: skip non-object elements, catch failures per element, or
 * cast each element and let a failure propagate. No function here keeps state between calls.
 */
package com.callavia.android.utilities.network

import android.graphics.Color
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.callavia.android.appsetup.config.AdminConfig
import com.callavia.android.appsetup.model.AdUnitOverride
import com.callavia.android.appsetup.model.AlertBanner
import com.callavia.android.appsetup.model.CardBadge
import com.callavia.android.appsetup.model.Config
import com.callavia.android.appsetup.model.Customization
import com.callavia.android.appsetup.model.DefaultImage
import com.callavia.android.appsetup.model.LiveSchedule
import com.callavia.android.appsetup.model.LiveStreamSettings
import com.callavia.android.appsetup.model.Monetization
import com.callavia.android.appsetup.model.Navigation
import com.callavia.android.appsetup.model.NotificationTopic
import com.callavia.android.appsetup.model.PrivacyConfig
import com.callavia.android.appsetup.model.Prompt
import com.callavia.android.appsetup.model.SiteExperiments
import com.callavia.android.appsetup.model.TabSettings
import com.callavia.android.appsetup.model.WeatherSettings
import com.callavia.android.articledetail.model.Article
import com.callavia.android.articledetail.model.Content
import com.callavia.android.eedition.model.Edition
import com.callavia.android.eedition.model.PageAsset
import com.callavia.android.eedition.model.PageDetail
import com.callavia.android.eedition.model.PageModel
import com.callavia.android.eedition.model.Publication
import com.callavia.android.eedition.model.Region
import com.callavia.android.eedition.model.Segment
import com.callavia.android.electiondetail.ElectionStats
import com.callavia.android.feed.model.Block
import com.callavia.android.feed.model.Card
import com.callavia.android.feed.model.Marker
import com.callavia.android.feed.model.RaceCandidate
import com.callavia.android.feed.model.RelatedContent
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import com.callavia.android.mainactivity.model.WeatherAlert
import com.callavia.android.search.model.Author
import com.callavia.android.search.model.Search
import com.callavia.android.search.model.SearchItem
import com.callavia.android.sections.model.SectionGroup
import com.callavia.android.sections.model.SectionTopic
import com.callavia.android.user.model.Offer
import com.callavia.android.utilities.parseColor

/**
 * Requires the root of the text to be a JSON object. Malformed text makes the parser throw, and a
 * root that is an array or primitive, such as "[1,2]", makes asJsonObject throw. Either way, the
 * catch logs the exception and returns a fresh empty JsonObject, so callers never get an exception
 * from here.
 */
fun getJsonFromString(jsonString: String): JsonObject {
    return try {
        JsonParser.parseString(jsonString).asJsonObject
    } catch (e: Exception) {
        e.printStackTrace()
        // A new object is built for each failure, so callers never share or mutate one another's
        // fallback.
        JsonObject()
    }
}

/**
 * Builds an Article from one asset JSON string. Most top-level keys map one to one. The preview
 * URL, video type, tag keywords and sections, and child relationships come from nested objects,
 * and authors and children go through the private list parsers below. content is kept as the raw
 * JsonElement from json.get, so it is null when the key is absent.
 */
fun parseArticle(jsonString: String): Article {
    val json = getJsonFromString(jsonString)

    // keywords and sections both come from the same tags object, one from its keyword array and
    // one from its section array. children comes from relationships.child.
    return Article(
        id = getString(json, "id"),
        title = getString(json, "title"),
        byline = getString(json, "byline"),
        type = getString(json, "type"),
        url = getString(json, "url"),
        canonical_url = getString(json, "canonical_url"),
        startTime = getString(json, "start_time"),
        content = json.get("content"),
        flags = getStringArray(json, "flags"),
        summary = getString(json, "summary"),
        source = getString(json, "source"),
        resource_url = getString(json, "resource_url"),
        hide_headlines = getBoolean(json, "hide_headlines"),
        hide_details = getBoolean(json, "hide_details"),
        updateTime = getString(json, "update_time"),
        previewUrl = getString(getJsonObject(json, "preview_image"), "url"),
        video_type = getString(getJsonObject(json, "video_metadata"), "type"),
        keywords = getStringArray(getJsonObject(json, "tags"), "keyword"),
        sections = getStringArray(getJsonObject(json, "tags"), "section"),
        children = parseChildren(getJsonArray(getJsonObject(json, "relationships"), "child")),
        access = getString(json, "access"),
        authors = parseAuthors(getJsonArray(json, "authors")),
        collection_mode = getString(json, "collection_mode"),
        remote_video_id = getString(json, "remote_video_id"),
        presentation = getString(json, "presentation")
    )
}

/**
 * Keeps only the object elements of relationships.child, each reduced to its id and asset_type.
 * Primitive and null elements are skipped, so the list can be shorter than the array while keeping
 * array order.
 */
private fun parseChildren(json: JsonArray): List<Article.Child> {
    val children = mutableListOf<Article.Child>()

    for (item in json) {
        if (item is JsonObject) {
            children.add(
                Article.Child(
                    getString(item, "id"),
                    getString(item, "asset_type")
                )
            )
        }
    }

    return children
}

/**
 * Same skip rule as parseChildren. Author fields are copied one to one except screenName,
 * firstName, lastName and avatarUrl, which come from snake_case keys. No byline is read here,
 * unlike parseAuthor.
 */
private fun parseAuthors(json: JsonArray): List<Author> {
    val authors = mutableListOf<Author>()

    for (item in json) {
        if (item is JsonObject) {
            authors.add(
                Author(
                    id = getString(item, "id"),
                    screenName = getString(item, "screen_name"),
                    firstName = getString(item, "first_name"),
                    lastName = getString(item, "last_name"),
                    email = getString(item, "email"),
                    title = getString(item, "title"),
                    avatarUrl = getString(item, "avatar_url")
                )
            )
        }
    }

    return authors
}

/**
 * Converts one content node into Content. The text body is flattened by the rules below. Asset
 * type and id, resource URL, html, subtype, video id, presentation and the hide flags come from
 * the nested properties object. url comes from first_asset.properties.resource_url.url, three
 * objects down.
 */
fun parseArticleContent(json: JsonObject): Content {
    // "content" can be a string or a JsonArray of strings or objects with a "content" field
    val content = json.get("content")
    // Example: the array ["<p>A", {"content":"B</p>"}] is joined with no separator into
    // "<p>AB</p>". A missing key gives null from json.get, which is neither a primitive nor an
    // array, so contentStr becomes empty.
    val contentStr = if (content is JsonPrimitive) {
        content.asString
    } else if (content is JsonArray) {
        // An element that is neither a primitive nor an object, such as a nested array or a JSON
        // null, makes asJsonObject throw, and nothing in this function catches it.
        content.joinToString(separator = "") {
            if (it is JsonPrimitive)
                it.asString
            else
                getString(it.asJsonObject, "content")
        }
    } else {
        ""
    }

    return Content(
        type = getString(json, "type"),
        title = getString(json, "title"),
        content = contentStr,
        format = getString(json, "format"),
        url = getString(getJsonObject(getJsonObject(getJsonObject(json, "first_asset"), "properties"), "resource_url"), "url"),
        items = getStringArray(json, "items"),
        childIds = getStringArray(getJsonObject(json, "relationships"), "child"),
        assetType = getString(getJsonObject(json, "properties"), "asset_type"),
        assetId = getString(getJsonObject(json, "properties"), "asset_id"),
        resourceUrl = getString(getJsonObject(json, "properties"), "resource_url"),
        subAssetType = getString(getJsonObject(json, "properties"), "type"),
        presentation = getString(getJsonObject(json, "properties"), "presentation"),
        html = getString(getJsonObject(json, "properties"), "html"),
        subtype = getString(getJsonObject(json, "properties"), "subtype"),
        remote_video_id = getString(getJsonObject(json, "properties"), "remote_video_id"),
        hide_details = getBoolean(getJsonObject(json, "properties"), "hide_details"),
        hide_headlines = getBoolean(getJsonObject(json, "properties"), "hide_headlines"),
        relatedType = getString(json, "related_type")
    )
}

/**
 * Builds the app-wide Config from the profile JSON string. Branding, menu labels, legal links, ad
 * units and intervals come from the setup object. Paywall text, weather, alert banner, pinned
 * content, breaking news, asset feed, topics and more links come from top-level keys. id is taken
 * from AdminConfig, not from the JSON.
 */
fun parseAppConfig(jsonString: String): Config {
    val json = getJsonFromString(jsonString)
    // Looked up once and reused for every setup-level field below. sticky_ad, interstitial_ad and
    // default_img are read one level deeper, inside setup.
    val setup = getJsonObject(json, "setup")

    // Only the exact string "dark" selects Color.BLACK for the three text colours; any other value
    // gives Color.WHITE. weatherConfigDisplay is true when the weather object has no
    // config_display key, so only a present key that reads false turns it off. pinnedContent and
    // breakingNews use only the first block of their arrays.
    return Config(
        id = AdminConfig.getProfileId(),
        launchAction = getString(setup, "launch_action"),
        launchId = getString(setup, "launch_ad_unit"),
        primaryCardFillColor = parseColor(getString(setup, "background_color")),
        primaryTextColor = if (getString(setup, "text_color") == "dark") Color.BLACK else Color.WHITE,
        headerBackgroundColor = parseColor(getString(setup, "header_color")),
        headerTextColor = if (getString(setup, "header_text_color") == "dark") Color.BLACK else Color.WHITE,
        menuColor = getString(setup, "menu_color"),
        menuLabelColor = getString(setup, "menu_label_color"),
        menuLabelTopics = getString(setup, "menu_label_topics"),
        menuLabelMoreLinks = getString(setup, "menu_label_more_links"),
        menuLabelInfo = getString(setup, "menu_label_info"),
        menuTextColor = if (getString(setup, "menu_text_color") == "dark") Color.BLACK else Color.WHITE,
        accentColor = parseColor(getString(setup, "accent_color")),
        accentColorText = parseColor(getString(setup, "accent_color_text")),
        accentBar = getString(setup, "accent_bar"),
        loginDisplay = getString(setup, "login_display"),

        aboutText = getString(setup, "about_text"),
        aboutLink = getString(setup, "about_url"),
        feedbackEmail = getString(setup, "submit_feedback_email"),
        privacyPolicyText = getString(setup, "privacy_text"),
        privacyPolicyLink = getString(setup, "privacy_url"),
        termsConditionsText = getString(setup, "terms_text"),
        termsConditionsLink = getString(setup, "terms_url"),

        adInlineUnit = getString(setup, "banner_ad_unit"),
        adVideoUnitParam = getString(setup, "video_ad_params"),
        splashAd = getString(setup, "splash_ad"),
        adInlineInterval = getInt(setup, "banner_ad_interval"),
        adInlineIntervalDisplay = getString(setup, "banner_ad_interval_display"),
        adVideoInterval = getInt(setup, "video_ad_interval"),
        adVideoUnit = getString(setup, "video_ad_unit"),

        weatherPageUrl = getString(setup, "weather_page_url"),
        weatherBug = getBoolean(setup, "weather_bug"),

        adStickyTopicsUnit = getString(getJsonObject(setup, "sticky_ad"), "topic_ad_unit"),
        adStickyMediaUnit = getString(getJsonObject(setup, "sticky_ad"), "asset_ad_unit"),

        adInterstitialUnit = getString(getJsonObject(setup, "interstitial_ad"), "unit"),
        adInterstitialInterval = getInt(getJsonObject(setup, "interstitial_ad"), "interval"),

        paywallMessage = getString(getJsonObject(json, "paywall"), "paywall_description"),

        weatherZipcode = getString(getJsonObject(json, "weather"), "zipcode"),
        weatherNative = getBoolean(getJsonObject(json, "weather"), "native_page"),
        weatherConfigDisplay = getBoolean(getJsonObject(json, "weather"), "config_display") || !getJsonObject(json, "weather").has("config_display"),

        banner = parseAlertBanner(getJsonObject(json, "alert_banner")),

        defaultImage = parseDefaultImage(getJsonObject(setup, "default_img")),
        pinnedContent = parseSingleBlockOrNull(
            getJsonArray(
                getJsonObject(json, "pinned_content"),
                "blocks"
            )
        ),
        breakingNews = parseSingleBlockOrNull(
            getJsonArray(
                getJsonObject(json, "breaking_news"),
                "blocks"
            )
        ),
        assetFeed = parseBlockList(
            getJsonArray(getJsonObject(json, "asset_feed"), "blocks")
        ),
        topics = parseSectionTopics(getJsonArray(json, "topics")),
        moreLinks = parseSectionTopics(getJsonArray(json, "more_links"))
    )
}

/**
 * Copies the banner strings as they are. Keys and fields differ: title comes from feed, link from
 * url, backgroundColor from background and textColor from color. These colours stay strings,
 * unlike the setup colours in parseAppConfig, which go through parseColor.
 */
fun parseAlertBanner(json: JsonObject): AlertBanner {
    return AlertBanner(
        title = getString(json, "feed"),
        link = getString(json, "url"),
        audioUrl = getString(json, "audio_url"),
        backgroundColor = getString(json, "background"),
        textColor = getString(json, "color"),
        bannerText = getString(json, "text"),
        labelText = getString(json, "label_text"),
        labelTextColor = getString(json, "label_color"),
        labelBackgroundColor = getString(json, "label_background")
    )
}

/**
 * Parses the sections array of a config string into groups. Each group's children are parsed as
 * top-level topics, so isSubsection is false at that level and true below it. Non-object entries
 * are skipped without error.
 */
fun parseSectionGroups(config: String): List<SectionGroup> {
    val sections = mutableListOf<SectionGroup>()

    // One try covers the whole loop, so an exception in one group ends the loop but keeps the
    // groups already added.
    try {
        getJsonArray(getJsonFromString(config), "sections")
            .forEach {
                if (it is JsonObject) {
                    sections.add(
                        SectionGroup(
                            id = getString(it, "id"),
                            title = getString(it, "title"),
                            sectionIcon = getString(it, "icon"),
                            topics = parseSectionTopics(getJsonArray(it, "children"))
                        )
                    )
                }
            }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return sections
}

/**
 * Builds a topic tree recursively. Only the outermost call uses the isSubsection it is given;
 * every nested children array is parsed with true. Example: [{id:a, children:[{id:b,
 * children:[{id:c}]}]}] parsed with the default gives a(false), then b(true), then c(true).
 */
fun parseSectionTopics(array: JsonArray, isSubsection: Boolean = false): List<SectionTopic> {
    val topics = mutableListOf<SectionTopic>()

    for (item in array) {
        if (item is JsonObject) {
            val id = getString(item, "id")
            val title = getString(item, "title")
            // A topic may carry its link as url or as feed_url. url is used whenever it is
            // non-empty, otherwise feed_url.
            val url = getString(item, "url").ifEmpty { getString(item, "feed_url") }
            val sectionIcon = getString(item, "icon")
            val type = getString(item, "type")
            // Recursion depth follows the JSON nesting, with no limit set here; an empty or absent
            // children array ends the branch.
            val children = parseSectionTopics(getJsonArray(item, "children"), true)
            topics.add(SectionTopic(id, title, sectionIcon, url, type, children, isSubsection))
        }
    }
    return topics
}

/**
 * Passes each object element to parseBlock in array order and skips any other kind of element.
 */
fun parseBlockList(array: JsonArray): List<Block> {
    val blocks = mutableListOf<Block>()
    for (item in array) {
        if (item is JsonObject) {
            blocks.add(parseBlock(item))
        }
    }
    return blocks
}

/**
 * Holds three image URL strings keyed lg, md and sm, copied without checks.
 */
fun parseDefaultImage(json: JsonObject): DefaultImage {
    return DefaultImage(
        lg = getString(json, "lg"),
        md = getString(json, "md"),
        sm = getString(json, "sm")
    )
}

// Parses the first element of the array as a Block, or returns null if it is empty or not an object
fun parseSingleBlockOrNull(array: JsonArray): Block? {
    // The emptiness test has to run before array[0], which would throw on an empty array. Elements
    // after the first are never read.
    return if (array.isEmpty) {
        null
    } else if (array[0] is JsonObject) {
        parseBlock(array[0].asJsonObject)
    } else {
        null
    }
}

/**
 * Flattens a feed block's styling, ad settings and content into one Block, with every colour kept
 * as a raw string. The three show_* flags are true only for the exact string enabled, so values
 * such as true or 1 read as false. Cards come from the assets array through parseCards.
 */
fun parseBlock(json: JsonObject): Block {
    // backgroundColor prefers card_bg_color and falls back to background_color only when the first
    // is empty. Each notification_topics element must be an object, because asJsonObject throws on
    // anything else and nothing here catches it.
    return Block(
        id = getString(json, "id"),
        title = getString(json, "title"),
        subtitle = getString(json, "subtitle"),
        style = getString(json, "style"),
        backgroundColor = getString(json, "card_bg_color")
            .ifEmpty { getString(json, "background_color") },
        textColor = getString(json, "text_color"),
        accentBar = getString(json, "accent_bar"),
        accentColor = getString(json, "accent_color"),
        accentTextColor = getString(json, "accent_color_text"),
        pos = getString(json, "pos"),
        unit = getString(json, "unit"),
        textSecondary = getString(json, "text_color_secondary"),
        textCondition = getString(json, "text_color_condition"),
        textValue = getString(json, "text_color_value"),
        textRectangleSelected = getString(json, "text_rectangle_selected"),
        textRectangleUnselected = getString(json, "text_rectangle_unselected"),
        bgRectangleSelected = getString(json, "bg_rectangle_selected"),
        bgRectangleUnselected = getString(json, "bg_rectangle_unselected"),
        bgDetails = getString(json, "bg_details"),
        textDetails = getString(json, "text_details"),
        arrowColor = getString(json, "arrow_color"),
        cardColor = getString(json, "card_color"),
        cardOutlineColor = getString(json, "card_outline_color"),
        textTitle = getString(json, "text_title"),
        textTitleAlign = getString(json, "text_title_align"),
        text = getString(json, "text"),
        link = getString(json, "link"),
        textColorTitle = getString(json, "text_title_color"),
        img = getString(json, "img"),
        adUnit = getString(getJsonObject(json, "ad_unit"), "unit"),
        adUnitVideo = getString(getJsonObject(json, "ad_unit"), "video_ad_unit"),
        adInterval = getInt(getJsonObject(json, "ad_unit"), "interval"),
        showRelated = getString(json, "show_related") == "enabled",
        showProfile = getString(json, "show_profile") == "enabled",
        showImg = getString(json, "show_img") == "enabled",
        barColorPrimary = getString(json, "bar_color_primary"),
        barColorSecondary = getString(json, "bar_color_secondary"),
        barColorTertiary = getString(json, "bar_color_tertiary"),
        zipcode = getString(json, "zip_code"),
        titleClickThru = getString(json, "title_click_thru"),
        topics = getJsonArray(json, "notification_topics").map { getString(it.asJsonObject, "topic") },
        assets = parseCards(getJsonArray(json, "assets"))
    )
}

/**
 * Passes each object element to parseCard in array order and skips other elements.
 */
fun parseCards(array: JsonArray): List<Card> {
    val cards = mutableListOf<Card>()
    for (item in array) {
        if (item is JsonObject) {
            cards.add(parseCard(item))
        }
    }
    return cards
}

/**
 * Keys and fields differ: id comes from uuid, type from asset_type, subtype from type, section
 * from source, time from pubDate, img from thumbnail and associated_uuid from resource_url. tags
 * and flags stay single strings rather than arrays. related and children are parsed lists, and
 * children holds race candidates.
 */
fun parseCard(json: JsonObject): Card {
    return Card(
        title = getString(json, "title"),
        id = getString(json, "uuid"),
        type = getString(json, "asset_type"),
        subtype = getString(json, "type"),
        icon = getString(json, "asset_icon"),
        section = getString(json, "source"),
        time = getString(json, "pubDate"),
        url = getString(json, "url"),
        tags = getString(json, "keywords"),
        flags = getString(json, "flags"),
        img = getString(json, "thumbnail"),
        imgPosition = getString(json, "thumb_orientation"),
        associated_uuid = getString(json, "resource_url"),
        summary = getString(json, "summary"),
        related = parseRelatedContent(getJsonArray(json, "related_content")),
        children = parseRaceCandidates(getJsonArray(json, "children"))
    )
}

/**
 * Keeps only object elements. Each keeps its title and url, and the uuid value, which is stored as
 * mediaType.
 */
fun parseRelatedContent(array: JsonArray): List<RelatedContent> {
    val list = mutableListOf<RelatedContent>()
    for (item in array) {
        if (item is JsonObject) {
            list.add(
                RelatedContent(
                    title = getString(item, "title"),
                    url = getString(item, "url"),
                    mediaType = getString(item, "uuid")
                )
            )
        }
    }
    return list
}

/**
 * incumbent, votes and votesPct all come from the candidate's vote_totals object. votes is read as
 * an int and votesPct as a double, so a percentage such as 48.7 keeps its fraction.
 */
fun parseRaceCandidates(array: JsonArray): List<RaceCandidate> {
    val list = mutableListOf<RaceCandidate>()
    for (item in array) {
        if (item is JsonObject) {
            list.add(
                RaceCandidate(
                    uuid = getString(item, "uuid"),
                    title = getString(item, "title"),
                    image = getString(item, "candidate_image"),
                    incumbent = getBoolean(getJsonObject(item, "vote_totals"), "incumbent"),
                    votes = getInt(getJsonObject(item, "vote_totals"), "votes_tot"),
                    votesPct = getDouble(getJsonObject(item, "vote_totals"), "votes_pct")
                )
            )
        }
    }
    return list
}

/**
 * Keeps object entries in array order. begin and end stay strings, unparsed, and videoUrl comes
 * from the url key.
 */
fun parseLiveSchedule(array: JsonArray): List<LiveSchedule> {
    val list = mutableListOf<LiveSchedule>()
    for (item in array) {
        if (item is JsonObject) {
            list.add(
                LiveSchedule(
                    end = getString(item, "end"),
                    title = getString(item, "title"),
                    begin = getString(item, "begin"),
                    key = getString(item, "key"),
                    videoUrl = getString(item, "url")
                )
            )
        }
    }
    return list
}

/**
 * userSegment is read as an int. sections is the flattened set of topic paths built by
 * parseTopicSections.
 */
fun parseNotificationTopics(array: JsonArray): List<NotificationTopic> {
    val list = mutableListOf<NotificationTopic>()
    for (item in array) {
        if (item is JsonObject) {
            list.add(
                NotificationTopic(
                    id = getString(item, "id"),
                    label = getString(item, "label"),
                    description = getString(item, "description"),
                    userSegment = getInt(item, "user_segment"),
                    sections = parseTopicSections(getJsonArray(item, "sections"))
                )
            )
        }
    }
    return list
}

/**
 * Flattens topics and their sub_topics into one set of path strings. Example: [{topic:news,
 * sub_topics:[{topic:local},{topic:local}]}] gives {news, news/local}, because the set drops the
 * repeat. mutableSetOf creates a LinkedHashSet, so insertion order is kept.
 */
fun parseTopicSections(array: JsonArray): Set<String> {
    val sections = mutableSetOf<String>()
    try {
        for (section in array) {
            // asJsonObject throws for a non-object section. The catch below then ends the whole
            // loop, keeping the paths added before the failure.
            val topic = getString(section.asJsonObject, "topic")
            sections.add(topic)
            val subTopicArray = getJsonArray(section.asJsonObject, "sub_topics")
            // Each sub-topic path is the parent topic, a slash and the sub-topic's own topic
            // value. A sub-topic that is not an object throws and is handled by the same outer
            // catch.
            for (i in 0 until subTopicArray.size()) {
                val subTopic = subTopicArray[i].asJsonObject
                sections.add("$topic/${getString(subTopic, "topic")}")
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return sections
}

/**
 * duration and seconds are read as ints, and every other field is copied as a string. Non-object
 * elements are skipped.
 */
fun parseContinueWatchingMarkers(array: JsonArray): List<Marker> {
    val markers = mutableListOf<Marker>()
    for (item in array) {
        if (item is JsonObject) {
            markers.add(
                Marker(
                    resource_url = getString(item, "resource_url"),
                    resource_update_time = getString(item, "resource_update_time"),
                    asset_id = getString(item, "asset_id"),
                    videoProvider = getString(item, "video_provider"),
                    duration = getInt(item, "duration"),
                    seconds = getInt(item, "seconds"),
                    assetTitle = getString(item, "asset_title"),
                    assetSummary = getString(item, "asset_summary"),
                    previewUrl = getString(item, "preview_url")
                )
            )
        }
    }
    return markers
}

/**
 * Builds Customization from the customization object of the profile config string. The string is
 * parsed once, and each settings group is pulled into a local that is then read many times.
 * Integer flags count as on only when they equal 1, so 0 or 2 read as off.
 */
fun parseCustomization(profileConfig: String): Customization {
    val customizationJson = getJsonObject(getJsonFromString(profileConfig), "customization")
    val blockCardSettings = getJsonObject(customizationJson, "block_card_settings")
    val sectionSettings = getJsonObject(customizationJson, "section_settings")
    val navigationElementSettings = getJsonObject(customizationJson, "navigation_element_settings")
    val articleDetailSettings = getJsonObject(customizationJson, "article_detail_settings")
    val collectionSettings = getJsonObject(customizationJson, "collection_settings")
    val generalSettings = getJsonObject(customizationJson, "general_settings")
    val analyticsSettings = getJsonObject(customizationJson, "analytics_settings")
    val eEditionSettings = getJsonObject(customizationJson, "eedition")
    val searchSettings = getJsonObject(customizationJson, "search_settings")
    // card_badges sits inside block_card_settings, not directly under customization.
    val cardBadgesJson = getJsonArray(blockCardSettings, "card_badges")
    val forYouSettings = getJsonObject(customizationJson, "for_you_settings")

    // statusBarTextLightOrDark is true only for the exact string dark. sectionIndicatorColor is
    // read as an int, while the other colours stay strings.
    return Customization(
        enableBlockCards = getInt(blockCardSettings, "enable_settings") == 1,
        blockCardBackgroundColor = getString(blockCardSettings, "view_color"),
        blockCardFillColor = getString(blockCardSettings, "card_bg_color"),
        blockCardPrimaryColor = getString(blockCardSettings, "primary_color"),
        blockCardSecondaryColor = getString(blockCardSettings, "secondary_color"),
        blockCardTitleColor = getString(blockCardSettings, "block_title_color"),
        blockCardAccentColor = getString(blockCardSettings, "accent_color"),
        blockCardTimestampSetting = getInt(
            blockCardSettings,
            "timestamp_setting"
        ),
        blockCardSourceAppearance = getInt(
            blockCardSettings,
            "source_appearance"
        ),
        blockCardAccentAppearance = getInt(
            blockCardSettings,
            "accent_bar_appearance"
        ),
        blockCardDefaultImage = getString(blockCardSettings, "default_image"),

        enableSections = getInt(sectionSettings, "enable_settings") == 1,
        sectionMenuBackgroundColor = getString(sectionSettings, "view_color"),
        sectionMenuTextColor = getString(sectionSettings, "text_color"),
        sectionHeaderTextColor = getString(sectionSettings, "header_text_color"),
        sectionCellFillColor = getString(sectionSettings, "cell_fill_color"),
        sectionIndicatorColor = getInt(sectionSettings, "indicator_color"),
        sectionHeaderCellFillColor = getString(sectionSettings, "header_cell_fill_color"),

        enableNavigationElements = getInt(navigationElementSettings, "enable_settings") == 1,
        navigationElementAppbarBarColor = getString(navigationElementSettings, "nav_bar_bg_color"),
        navigationElementTitleTextColor = getString(navigationElementSettings, "nav_bar_text_color"),
        navigationElementTabBarColor = getString(navigationElementSettings, "tab_bar_bg_color"),
        navigationElementTabIconBar = getString(navigationElementSettings, "tab_bar_icon_selected_color"),
        navigationElementTabIconInactive = getString(navigationElementSettings, "tab_bar_icon_unselected_color"),
        navigationElementFABColor = getString(navigationElementSettings, "sticky_ad_bg_color"),
        navigationElementButtonFillColor = getString(navigationElementSettings, "button_color"),
        navigationElementButtonTextColor = getString(navigationElementSettings, "button_text_color"),

        enableArticleDetail = getInt(articleDetailSettings, "enable_settings") == 1,
        articleDetailFontStyle = getString(articleDetailSettings, "font_style"),
        articleDetailPrimaryColor = getString(articleDetailSettings, "primary_text_color"),
        articleDetailSecondaryColor = getString(articleDetailSettings, "secondary_link_color"), // Links
        articleDetailBackgroundColor = getString(articleDetailSettings, "article_background_color"),
        articleDetailEmbedFillColor = getString(articleDetailSettings, "embedded_content_bg_color"),
        articleDetailEmbedTextColor = getString(articleDetailSettings, "embedded_content_text_color"),
        articleDetailEmbedSetting = getString(articleDetailSettings, "footer_embedded_content"),
        articleDetailRelatedAssets = getInt(articleDetailSettings, "show_related_content"),
        hideFlairsOnArticlePage = getInt(articleDetailSettings, "hide_asset_flags") == 1,
        articleDetailAuthorBox = getString(articleDetailSettings, "author_box_position"),

        enableCollections = getInt(collectionSettings, "enable_settings") == 1,
        collectionsBackgroundColor = getString(collectionSettings, "background_color"),
        collectionsAccentColor = getString(collectionSettings, "body_text_color"), // Body text
        collectionsTextColor = getString(collectionSettings, "caption_text_color"), // Captions
        collectionButtonFillColor = getString(collectionSettings, "grid_button_background_color"),
        collectionButtonTextColor = getString(collectionSettings, "grid_button_icon_color"),
        collectionsCellFillColor = getString(collectionSettings, "grid_cell_fill_color"),
        collectionsCellStrokeColor = getString(collectionSettings, "grid_cell_stroke_color"),

        useNativeEndpoints = getInt(generalSettings, "use_native_endpoint") == 1,
        newsletterSignups = getInt(generalSettings, "enable_newsletter_subscriptions") == 1,
        useCustomBaseUrl = getInt(generalSettings, "enable_custom_endpoint") == 1,
        customEndpointUrl = getString(generalSettings, "custom_endpoint_url"),
        useWebKitLogin = getInt(generalSettings, "enable_web_login") == 1,
        enableSectionSlider = getInt(generalSettings, "enable_section_slider") == 1,
        statusBarTextLightOrDark = getString(generalSettings, "status_bar_appearance") == "dark", // True = Dark
        androidMinVersionCode = getString(generalSettings, "android_min_version"),
        htmlMode = getInt(generalSettings, "html_mode") == 1,
        disableLogin = getInt(generalSettings, "disable_login") == 1,

        enableChartbeat = getInt(analyticsSettings, "enable_chartbeat_analytics") == 1,
        chartbeatAccountId = getString(analyticsSettings, "chartbeat_analytics_id"),
        chartbeatDomain = getString(analyticsSettings, "chartbeat_analytics_domain"),
        enableCustomerIo = getInt(analyticsSettings, "enable_customer_io") == 1,
        customerIoSiteId = getString(analyticsSettings, "customer_io_site_id"),
        customerIoAndroidApiKey = getString(analyticsSettings, "customer_io_api_key_android"),
        enableOsano = getInt(analyticsSettings, "enable_osana") == 1,
        osanoCustomerId = getString(analyticsSettings, "osana_customer_id"),
        osanoConfigurationId = getString(analyticsSettings, "osana_configuration_id"),
        osanoDomain = getString(analyticsSettings, "osana_consent_domain"),
        enableRedfast = getInt(analyticsSettings, "enable_redfast") == 1,
        redfastAppId = getString(analyticsSettings, "redfast_app_id"),

        hidePrintShare = getInt(eEditionSettings, "hide_print_share") == 1,
        editionShowcaseTitle = getString(eEditionSettings, "showcase_issue_title"),
        editionRemainingTitle = getString(eEditionSettings, "additional_issue_title"),
        editionHideShowcaseDate = getInt(eEditionSettings, "hide_showcase_date") == 1,
        editionPreviewCount = getInt(eEditionSettings, "additional_issue_count"),

        disableSearch = getInt(searchSettings, "disable_search") == 1,
        searchResultsSortBy = getInt(searchSettings, "sort_by"),
        searchResultsTimePeriod = getString(searchSettings, "date_range"),
        searchResultsAssetTypes = getString(searchSettings, "asset_types"),
        searchExcludeApContent = getInt(searchSettings, "exclude_ap_content") == 1,
        searchExcludeFlags = getString(searchSettings, "exclude_flags"),
        searchExcludeSections = getString(searchSettings, "exclude_sections"),
        searchExcludeKeywords = getString(searchSettings, "exclude_keywords"),

        enableForYou = getInt(forYouSettings, "enable_settings") == 1,
        forYouCampaignHeaderBackgroundColor = getString(forYouSettings, "header_background_color"),
        forYouCampaignHeaderTextColor = getString(forYouSettings, "header_text_color"),
        forYouCampaignHeaderIcon = getString(forYouSettings, "header_icon"),
        forYouCampaignHeaderCardFillColor = getString(forYouSettings, "header_card_background_color"),
        forYouCampaignHeaderCardTextColor = getString(forYouSettings, "header_card_text_color"),
        forYouCampaignHeaderCardIconColor = getString(forYouSettings, "header_card_icon_text_color"),
        forYouCampaignHeaderCardTextString = getString(forYouSettings, "header_title_text"),
        forYouCampaignHeaderCardSubtextString = getString(forYouSettings, "header_subtitle"),
        forYouDailyCount = getInt(forYouSettings, "recommended_asset_count"),
        forYouSectionSlider = getInt(forYouSettings, "show_section_slider"),
        forYouFeedBackgroundColor = getString(forYouSettings, "feed_background_color"),
        forYouFeedCardFillColor = getString(forYouSettings, "feed_card_background_color"),
        forYouFeedCardTextColor = getString(forYouSettings, "feed_card_text_color"),
        forYouFeedCardIconTextColor = getString(forYouSettings, "feed_card_icon_text_color"),
        forYouFeedCardDividerColor = getString(forYouSettings, "feed_section_title_text_color"),
        forYouFeedCardHighlightColor = getString(forYouSettings, "feed_section_accent_color"),

        cardBadges = parseCardBadges(cardBadgesJson)
    )
}

/**
 * Skips non-object badges. enabled is true only when cb_active equals 1. image comes from cb_image
 * and url from cb_image_url, two separate keys.
 */
fun parseCardBadges(cardBadges: JsonArray): List<CardBadge> {
    val list = mutableListOf<CardBadge>()

    for (cardBadge in cardBadges) {
        if (cardBadge is JsonObject) {
            list.add(
                CardBadge(
                    id = getString(cardBadge, "id"),
                    image = getString(cardBadge, "cb_image"),
                    title = getString(cardBadge, "cb_title"),
                    enabled = (getInt(cardBadge, "cb_active") == 1),
                    keyword = getString(cardBadge, "cb_keyword"),
                    description = getString(cardBadge, "cb_description"),
                    url = getString(cardBadge, "cb_image_url")
                )
            )
        }
    }
    return list
}

/**
 * Builds Monetization from the monetization object of a config string, using one nested settings
 * object per placement. Each enable flag is on only when its enable_settings equals 1. Article and
 * video settings also carry override lists parsed by parseAdUnitOverrides.
 */
fun parseMonetization(config: String): Monetization {
    val monetizationJson = getJsonObject(getJsonFromString(config), "monetization")
    val articlePageAds = getJsonObject(monetizationJson, "article_page_ads")
    val mediaPageAds = getJsonObject(monetizationJson, "media_page_ads")
    val eEditionPageAds = getJsonObject(monetizationJson, "eedition_page_ads")
    val appLaunchAdSettings = getJsonObject(monetizationJson, "app_launch_ad_settings")
    val videoAds = getJsonObject(monetizationJson, "video_ads")
    val forYouAdSettings = getJsonObject(monetizationJson, "for_you_ad_settings")
    val assetFeedAdSettings = getJsonObject(monetizationJson, "asset_feed_ad_settings")

    // The interstitial unit and interval are read from article_page_ads. The feed inline and
    // sticky units come from asset_feed_ad_settings, and the For You unit from
    // for_you_ad_settings.
    return Monetization(
        enableArticleAds = getInt(articlePageAds, "enable_settings") == 1,
        articleInlineAdUnit = getString(articlePageAds, "inline_article_ad_unit"),
        articleInlineAdInterval = getInt(articlePageAds, "inline_article_interval"),
        articleInlineAdIntervalType = getString(articlePageAds, "inline_article_type"),
        articleStickyAdUnit = getString(articlePageAds, "article_sticky_ad_unit"),
        articleHeaderAdUnit = getString(articlePageAds, "article_header_ad_unit"),
        articleAdUnitOverrides = parseAdUnitOverrides(getJsonArray(articlePageAds, "ad_unit_overrides")),
        enableCollectionAds = getInt(mediaPageAds, "enable_settings") == 1,
        collectionPageAdUnit = getString(mediaPageAds, "collection_page_ad_unit"),
        collectionPageAdInterval = getInt(mediaPageAds, "collection_page_interval"),
        eEditionAds = getInt(eEditionPageAds, "enable_settings") == 1,
        eEditionStickyAdUnit = getString(eEditionPageAds, "eedition_reader_sticky_ad_unit"),
        eEditionStickyAdInterval = getInt(eEditionPageAds, "eedition_reader_sticky_interval"),
        appLaunchOverlayImage = getString(appLaunchAdSettings, "splash_screen_overlay_image"),
        appLaunchDelay = getInt(appLaunchAdSettings, "splash_screen_delay"),
        appOpenAdUnit = getString(appLaunchAdSettings, "app_open_ad_unit"),
        enableVideoAds = getInt(videoAds, "enable_settings") == 1,
        videoAdUnit = getString(videoAds, "video_ad_unit"),
        videoAdInterval = getInt(videoAds, "ad_interval"),
        videoAdParameters = getString(videoAds, "macro_parameters"),
        videoAdProvideMetadata = getInt(videoAds, "provide_metadata_to_request") == 1,
        videoAdUnitOverrides = parseAdUnitOverrides(getJsonArray(videoAds, "ad_unit_overrides")),
        enableForYouAds = getInt(forYouAdSettings, "enable_settings") == 1,
        forYouAdUnit = getString(forYouAdSettings, "asset_feed_ad_unit"),
        forYouAdInterval = getInt(forYouAdSettings, "asset_feed_ad_unit_interval"),
        enableAssetFeedAds = getInt(assetFeedAdSettings, "enable_settings") == 1,
        inlineAdUnit = getString(assetFeedAdSettings, "banner_ad_unit"),
        inlineAdIntervalType = getString(assetFeedAdSettings, "banner_ad_interval_display"),
        inlineAdInterval = getInt(assetFeedAdSettings, "banner_ad_interval"),
        stickyAdUnit = getString(assetFeedAdSettings, "sticky_ad_unit"),
        interstitialAdUnit = getString(articlePageAds, "interstitial_ad_unit"),
        interstitialAdInterval = getInt(articlePageAds, "interstitial_ad_interval")
    )
}

/**
 * Each element has its own try. A non-object element fails the cast, is logged and is skipped, and
 * the loop goes on with the next element. videoAdProvideMetadata is true only when
 * provide_metadata equals 1, and intervalType comes from frequency_type.
 */
fun parseAdUnitOverrides(array: JsonArray): List<AdUnitOverride> {
    val adUnitOverrides = mutableListOf<AdUnitOverride>()
    for (item in array) {
        try {
            item as JsonObject
            adUnitOverrides.add(
                AdUnitOverride(
                    keywords = getString(item, "keywords"),
                    sections = getString(item, "sections"),
                    interval = getInt(item, "interval"),
                    adUnit = getString(item, "ad_unit"),
                    stickyAdUnit = getString(item, "sticky_ad_unit"),
                    inlineAdUnit = getString(item, "inline_ad_unit"),
                    intervalType = getString(item, "frequency_type"),
                    videoAdParameters = getString(item, "macro_parameters"),
                    videoAdProvideMetadata = (getInt(item, "provide_metadata") == 1)
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return adUnitOverrides
}

/**
 * Reads the labels, URLs and contact email from the configuration object. A missing node leaves
 * every lookup running against whatever getJsonObject returns.
 */
fun parsePrivacyConfig(config: String): PrivacyConfig {
    val configNode = getJsonObject(getJsonFromString(config), "configuration")
    return PrivacyConfig(
        privacyPolicyTitle = getString(configNode, "privacy_policy_label"),
        privacyPolicyLink = getString(configNode, "privacy_policy_url"),
        termsConditionsTitle = getString(configNode, "terms_of_use_label"),
        termsConditionsLink = getString(configNode, "terms_of_use_url"),
        aboutUsTitle = getString(configNode, "about_us_label"),
        aboutUsLink = getString(configNode, "about_us_url"),
        contactUsTitle = getString(configNode, "contact_us_label"),
        contactUsEmail = getString(configNode, "contact_us_email")
    )
}

/**
 * The experiments object is looked up once. Each flag is read with getBoolean under a key
 * identical to its field name.
 */
fun parseSiteExperiments(config: String): SiteExperiments {
    val experiments = getJsonObject(getJsonFromString(config), "site_experiments")
    return SiteExperiments(
        native_marketing_your_stories = getBoolean(experiments, "native_marketing_your_stories"),
        native_article_shopping_cart_event = getBoolean(experiments, "native_article_shopping_cart_event"),
        native_nielsen_tracking = getBoolean(experiments, "native_nielsen_tracking"),
        native_hide_live_indicator = getBoolean(experiments, "native_hide_live_indicator"),
        native_show_request_login_btn = getBoolean(experiments, "native_show_request_login_btn"),
        native_ad_free_experience_lee = getBoolean(experiments, "native_ad_free_experience_lee"),
        native_disable_automatic_login = getBoolean(experiments, "native_disable_automatic_login"),
        native_collections_html = getBoolean(experiments, "native_collections_html"),
        native_appman_blocks = getBoolean(experiments, "native_appman_blocks"),
        native_android_eedition_drawing = getBoolean(experiments, "native_android_eedition_drawing"),
        native_notification_prompt_nag = getBoolean(experiments, "native_notification_prompt_nag")
    )
}

/**
 * The settings sit two levels deep, at general_configuration.weather. enableWeather and
 * disableWeather come from separate keys, so both can be true at once. weatherMenuItem comes from
 * weather_click_thru_location.
 */
fun parseWeatherSettings(config: String): WeatherSettings {
    val json = getJsonFromString(config)
    val weatherSettings = getJsonObject(
        getJsonObject(json, "general_configuration"),
        "weather"
    )

    return WeatherSettings(
        enableWeather = getBoolean(weatherSettings, "enable_settings"),
        disableWeather = getBoolean(weatherSettings, "disable_weather"),
        weatherZipcode = getString(weatherSettings, "weather_zipcode"),
        weatherNavIcon = getBoolean(weatherSettings, "weather_nav_icon_enabled"),
        weatherMenuItem = getString(weatherSettings, "weather_click_thru_location"),
        weatherSlug = getString(weatherSettings, "weather_view_url"),
        weatherSlugSection = getString(weatherSettings, "weather_view_section")
    )
}

/**
 * Builds Navigation from the navigation object, with tabs going through parseTabSettings. Each
 * onboarding screen (login, notification, topics, weather, reader and subscription) reads from its
 * own sub-object. Each *Appearance flag is true only when its int value equals 1.
 */
fun parseNavigation(config: String): Navigation {
    val json = getJsonFromString(config)
    val navigation = getJsonObject(json, "navigation")

    // enableOnboarding and requireAccount come from the general sub-object. loginRememberMe stays
    // a string, unlike the int-based flags around it.
    return Navigation(
        tabSettings = parseTabSettings(getJsonObject(navigation, "tabs")),
        enableOnboarding = getInt(getJsonObject(navigation, "general"), "on_boarding") == 1,
        requireAccount = getInt(getJsonObject(navigation, "general"), "require_account") == 1,
        loginAppearance = getInt(getJsonObject(navigation, "login_subscribe"), "login_appearance") == 1,
        loginTitle = getString(getJsonObject(navigation, "login_subscribe"), "login_title"),
        loginDescription = getString(getJsonObject(navigation, "login_subscribe"), "login_description"),
        loginRememberMe = getString(getJsonObject(navigation, "login_subscribe"), "remember_me"),
        notificationAppearance = getInt(getJsonObject(navigation, "notification"), "notification_appearance") == 1,
        notificationCoverImage = getString(getJsonObject(navigation, "notification"), "cover_image"),
        notificationHeaderTitle = getString(getJsonObject(navigation, "notification"), "header_title"),
        notificationHeaderDescription = getString(getJsonObject(navigation, "notification"), "header_description"),
        notificationCtrTitle = getString(getJsonObject(navigation, "notification"), "ctr_title"),
        notificationCtrSubtitle = getString(getJsonObject(navigation, "notification"), "ctr_subtitle"),
        notificationRegisterButtonText = getString(getJsonObject(navigation, "notification"), "notification_register_button_text"),
        topicsAppearance = getInt(getJsonObject(navigation, "select_topics"), "topics_appearance") == 1,
        topicsCoverImage = getString(getJsonObject(navigation, "select_topics"), "cover_image"),
        topicsHeaderTitle = getString(getJsonObject(navigation, "select_topics"), "header_title"),
        topicsHeaderDescription = getString(getJsonObject(navigation, "select_topics"), "header_description"),
        topicsCtrTitle = getString(getJsonObject(navigation, "select_topics"), "ctr_title"),
        topicsCtrSubtitle = getString(getJsonObject(navigation, "select_topics"), "ctr_subtitle"),
        topicsRegisterButtonText = getString(getJsonObject(navigation, "select_topics"), "topics_register_button_text"),
        weatherAppearance = getInt(getJsonObject(navigation, "enable_weather"), "weather_appearance") == 1,
        weatherCoverImage = getString(getJsonObject(navigation, "enable_weather"), "cover_image"),
        weatherHeaderTitle = getString(getJsonObject(navigation, "enable_weather"), "header_title"),
        weatherHeaderDescription = getString(getJsonObject(navigation, "enable_weather"), "header_description"),
        weatherCtrTitle = getString(getJsonObject(navigation, "enable_weather"), "ctr_title"),
        weatherCtrSubtitle = getString(getJsonObject(navigation, "enable_weather"), "ctr_subtitle"),
        weatherRegisterButtonText = getString(getJsonObject(navigation, "enable_weather"), "weather_register_button_text"),
        readerAppearance = getInt(getJsonObject(navigation, "reader_experience"), "reader_appearance") == 1,
        readerLandingTitle1 = getString(getJsonObject(navigation, "reader_experience"), "landing_1_title"),
        readerLandingDescription1 = getString(getJsonObject(navigation, "reader_experience"), "landing_1_description"),
        readerLandingTitle2 = getString(getJsonObject(navigation, "reader_experience"), "landing_2_title"),
        readerLandingDescription2 = getString(getJsonObject(navigation, "reader_experience"), "landing_2_description"),
        subscriptionCoverImage = getString(getJsonObject(navigation, "subscription"), "cover_image"),
        subscriptionTitle = getString(getJsonObject(navigation, "subscription"), "subscribe_title"),
        subscriptionDescription = getString(getJsonObject(navigation, "subscription"), "subscribe_subtitle"),
        subscriptionOfferPageStyle = getString(getJsonObject(navigation, "subscription"), "offer_page_style"),
        subscriptionDetailsTitle = getString(getJsonObject(navigation, "subscription"), "details_title"),
        subscriptionDetailsDescription = getString(getJsonObject(navigation, "subscription"), "details_subtitle"),
        subscriptionDisclaimer = getString(getJsonObject(navigation, "subscription"), "disclaimer")
    )
}

/**
 * Checks the fixed keys tab1 to tab5 in that order, so the list holds at most five tabs in
 * key-number order, not JSON order. Any other key, such as tab6, is ignored. Example: tab1 home,
 * tab2 with an empty type and tab4 search give [home, search].
 */
fun parseTabSettings(json: JsonObject): List<TabSettings> {
    val tabSettings = mutableListOf<TabSettings>()

    // has() guards each lookup, so an absent key adds nothing. A present tab whose type is empty
    // is dropped as well.
    if (json.has("tab1")) {
        val tab1Json = getJsonObject(json, "tab1")
        val tabSetting = parseTab(tab1Json)
        if (tabSetting.type.isNotEmpty()) tabSettings.add(tabSetting)
    }
    if (json.has("tab2")) {
        val tab2Json = getJsonObject(json, "tab2")
        val tabSetting = parseTab(tab2Json)
        if (tabSetting.type.isNotEmpty()) tabSettings.add(tabSetting)
    }
    if (json.has("tab3")) {
        val tab3Json = getJsonObject(json, "tab3")
        val tabSetting = parseTab(tab3Json)
        if (tabSetting.type.isNotEmpty()) tabSettings.add(tabSetting)
    }
    if (json.has("tab4")) {
        val tab4Json = getJsonObject(json, "tab4")
        val tabSetting = parseTab(tab4Json)
        if (tabSetting.type.isNotEmpty()) tabSettings.add(tabSetting)
    }
    if (json.has("tab5")) {
        val tab5Json = getJsonObject(json, "tab5")
        val tabSetting = parseTab(tab5Json)
        if (tabSetting.type.isNotEmpty()) tabSettings.add(tabSetting)
    }

    return tabSettings
}

/**
 * url comes from the click_url key. All five fields are copied as strings.
 */
fun parseTab(json: JsonObject): TabSettings {
    return TabSettings(
        title = getString(json, "title"),
        type = getString(json, "type"),
        url = getString(json, "click_url"),
        sectionId = getString(json, "section_id"),
        icon = getString(json, "icon")
    )
}

/**
 * Builds a section-level Config from a section JSON object, not a string. Colours from
 * customization.block_card_settings go through parseColor, ad fields come from
 * customization.advertising, and breaking news and the asset feed come from section.components.
 * Config parameters not named here take their constructor defaults.
 */
fun parseSectionConfig(json: JsonObject): Config {
    val blockCardSettings = getJsonObject(getJsonObject(json, "customization"), "block_card_settings")
    val advertising = getJsonObject(getJsonObject(json, "customization"), "advertising")

    // Computed once and passed to both enableBlockCards and enableBlockCardsThumbnails, so the two
    // always match.
    val enableBlockCards = getInt(blockCardSettings, "enable_settings") == 1

    return Config(
        primaryBackgroundColor = parseColor(getString(blockCardSettings, "view_color")),
        primaryCardFillColor = parseColor(getString(blockCardSettings, "card_bg_color")),
        primaryTextColor = parseColor(getString(blockCardSettings, "primary_color")),
        secondaryTextColor = parseColor(getString(blockCardSettings, "secondary_color")),
        accentColor = parseColor(getString(blockCardSettings, "accent_color")),

        adInlineUnit = getString(advertising, "ad_unit"),
        adInlineInterval = getInt(advertising, "ad_interval"),
        adInlineIntervalDisplay = getString(advertising, "ad_interval_display"),
        adStickyMediaUnit = getString(advertising, "sticky_ad_unit"),

        breakingNews = parseSingleBlockOrNull(
            getJsonArray(
                getJsonObject(
                    getJsonObject(
                        getJsonObject(json, "section"),
                        "components"
                    ),
                    "breaking_news"
                ),
                "blocks"
            )
        ),

        assetFeed = parseBlockList(
            getJsonArray(
                getJsonObject(
                    getJsonObject(
                        getJsonObject(json, "section"),
                        "components"
                    ),
                    "asset_feed"
                ),
                "blocks"
            )
        ),

        enableBlockCards = enableBlockCards,
        enableBlockCardsThumbnails = enableBlockCards
    )
}

/**
 * Reads the banner object at general_configuration.livestream_banner. The player, autoplay and
 * live-indicator booleans come from active_banner_* keys, the colours stay strings, and the VAST
 * ad unit is copied as given.
 */
fun parseLiveStreamSettings(config: String): LiveStreamSettings {
    val json = getJsonFromString(config)
    val liveStreamingBanner = getJsonObject(
        getJsonObject(json, "general_configuration"),
        "livestream_banner"
    )
    return LiveStreamSettings(
        liveScheduleUrl = getString(liveStreamingBanner, "schedule_url"),
        streamUrl = getString(liveStreamingBanner, "livestream_url"),
        bannerTextTitle = getString(liveStreamingBanner, "banner_title_text"),
        bannerTextDescription = getString(liveStreamingBanner, "banner_description_text"),
        bannerImageBackground = getString(liveStreamingBanner, "banner_cover_image"),
        enablePlayer = getBoolean(liveStreamingBanner, "active_banner_show_video_player"),
        enableAutoplay = getBoolean(liveStreamingBanner, "active_banner_autoplay_on"),
        showLiveIndicator = getBoolean(liveStreamingBanner, "active_banner_live_indicator"),
        backgroundColor = getString(liveStreamingBanner, "active_banner_background_color"),
        textColor = getString(liveStreamingBanner, "active_banner_text_color"),
        accentColor = getString(liveStreamingBanner, "active_banner_accent_color"),
        accentTextColor = getString(liveStreamingBanner, "active_banner_accent_text_color"),
        activeLiveStreamVastAdUnit = getString(liveStreamingBanner, "active_banner_vast_ad_unit")
    )
}

/**
 * The preview_image object is looked up once and supplies url, width and height. width and height
 * are read as ints.
 */
fun parseElectionStats(json: JsonObject): ElectionStats {
    val previewImage = getJsonObject(json, "preview_image")
    return ElectionStats(
        uuid = getString(json, "uuid"),
        type = getString(json, "type"),
        title = getString(json, "title"),
        description = getString(json, "description"),
        previewUrl = getString(previewImage, "url"),
        previewWidth = getInt(previewImage, "width"),
        previewHeight = getInt(previewImage, "height")
    )
}

/**
 * Offers live at offer_config.offers. displayTitle comes from title, and displaySubtitle from
 * description.
 */
fun parseOffers(json: String): List<Offer> {
    val offers = mutableListOf<Offer>()
    // An empty input string returns the empty list before any parsing happens.
    if (json.isEmpty()) return offers
    // One outer try covers every cast in forEach, so the first non-object element ends parsing and
    // only the offers before it are returned.
    try {
        getJsonArray(getJsonObject(getJsonFromString(json), "offer_config"), "offers")
            .forEach {
                it as JsonObject
                offers.add(
                    Offer(
                        id = getString(it, "id"),
                        serviceId = getString(it, "service_id"),
                        displayTitle = getString(it, "title"),
                        displaySubtitle = getString(it, "description"),
                        displayImage = getString(it, "image"),
                        buttonText = getString(it, "button_text")
                    )
                )
            }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return offers
}

/**
 * total and limit are copied from the response as given, not counted from items, so total can
 * differ from the number of items returned. Non-object elements in items are skipped.
 */
fun parseSearchItems(json: JsonObject): Search {
    val total = getInt(json, "total")
    val limit = getInt(json, "limit")
    val items = getJsonArray(json, "items")

    val searchItems = mutableListOf<SearchItem>()
    items.forEach {
        if (it is JsonObject) {
            searchItems.add(
                SearchItem(
                    id = getString(it, "id"),
                    title = getString(it, "title"),
                    assetType = getString(it, "type"),
                    startTime = getString(it, "start_time"),
                    url = getString(it, "url"),
                    summary = getString(it, "summary"),
                    updateTime = getString(it, "update_time"),
                    previewUrl = getString(it, "preview_url")
                )
            )
        }
    }

    return Search(
        total = total,
        items = searchItems,
        limit = limit
    )
}

/**
 * Reads only the first element. An empty array gives a blank JsonObject, so every field is read
 * from an object with no keys. A first element that is not an object makes asJsonObject throw to
 * the caller. byline is read here, and title is not.
 */
fun parseAuthor(array: JsonArray): Author {
    val json = if (array.isEmpty) JsonObject() else array[0].asJsonObject
    return Author(
        id = getString(json, "id"),
        screenName = getString(json, "screen_name"),
        firstName = getString(json, "first_name"),
        lastName = getString(json, "last_name"),
        avatarUrl = getString(json, "avatar_url"),
        email = getString(json, "email"),
        byline = getString(json, "byline")
    )
}

/**
 * Every element must be an object. The cast throws ClassCastException on anything else, and
 * nothing here catches it, so one bad element fails the whole call. highTemp and lowTemp are ints,
 * while precipitation, humidity, wind and UV stay strings.
 */
fun parseDailyWeather(array: JsonArray): List<DailyWeather> {
    val list = mutableListOf<DailyWeather>()
    for (item in array) {
        item as JsonObject
        list.add(
            DailyWeather(
                city = getString(item, "city"),
                state = getString(item, "state"),
                dayName = getString(item, "day_name"),
                highTemp = getInt(item, "high_temp"),
                lowTemp = getInt(item, "low_temp"),
                description = getString(item, "description"),
                precipChance = getString(item, "precip_chance"),
                humidity = getString(item, "humidity"),
                windSpeed = getString(item, "wind_speed"),
                windDirection = getString(item, "wind_direction"),
                uvIndex = getString(item, "uv_index"),
                sunrise = getString(item, "sunrise"),
                sunset = getString(item, "sunset"),
                iconCode = getString(item, "icon_code")
            )
        )
    }
    return list
}

/**
 * Same precondition as parseDailyWeather: each element is cast without a check. timestamp is read
 * as a long, and temperature and feelsLike as ints.
 */
fun parseHourlyWeather(array: JsonArray): List<HourlyWeather> {
    val list = mutableListOf<HourlyWeather>()
    for (item in array) {
        item as JsonObject
        list.add(
            HourlyWeather(
                state = getString(item, "state"),
                timestamp = getLong(item, "timestamp"),
                temperature = getInt(item, "temperature"),
                feelsLike = getInt(item, "feels_like"),
                conditions = getString(item, "conditions"),
                precipChance = getString(item, "precip_chance"),
                humidity = getString(item, "humidity"),
                windSpeed = getString(item, "wind_speed"),
                uvIndex = getString(item, "uv_index"),
                iconCode = getString(item, "icon_code")
            )
        )
    }
    return list
}

/**
 * Returns at most two prompts, review first and then upgrade, each only when its enabled value
 * equals 1. Because of the try, an exception after the review prompt is added still leaves that
 * prompt in the result.
 */
fun parsePrompts(config: String): List<Prompt> {
    val prompts = mutableListOf<Prompt>()
    try {
        val prompt = getJsonObject(getJsonFromString(config), "prompts")
        val review = getJsonObject(prompt, "reviews")
        if (getInt(review, "enabled") == 1) {
            prompts.add(parsePrompt(review, Prompt.Type.REVIEW))
        }
        val upgrade = getJsonObject(prompt, "upgrade")
        if (getInt(upgrade, "enabled") == 1) {
            prompts.add(parsePrompt(upgrade, Prompt.Type.UPGRADE))
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return prompts
}

/**
 * Shared by both prompt types. actionsOccurs and daysAfterInstall come from the nested trigger
 * object. hasNeverButton is driven by require_upgrade and testFlightLink by feedback_link. The
 * review and feedback texts come from the positive_ and negative_ keys.
 */
private fun parsePrompt(json: JsonObject, type: Prompt.Type): Prompt {
    return Prompt(
        type = type,
        id = getString(json, "prompt_id"),
        actionsOccurs = getInt(getJsonObject(json, "trigger"), "action_occurs"),
        daysAfterInstall = getInt(getJsonObject(json, "trigger"), "days_after_install"),
        title = getString(json, "title"),
        description = getString(json, "description"),
        hasNeverButton = getInt(json, "require_upgrade") == 1,
        testFlightLink = getString(json, "feedback_link"),
        simpleMode = getInt(json, "simple_mode") == 1,
        daysAfterLater = getInt(json, "days_after_dismiss"),
        reviewTitle = getString(json, "positive_title"),
        reviewDescription = getString(json, "positive_description"),
        feedbackTitle = getString(json, "negative_title"),
        feedbackDescription = getString(json, "negative_description")
    )
}

/**
 * Each element is cast to JsonObject without a check, so a non-object element throws to the
 * caller. All four fields stay strings.
 */
fun parsePublications(array: JsonArray): List<Publication> {
    val list = mutableListOf<Publication>()
    for (item in array) {
        item as JsonObject
        list.add(
            Publication(
                id = getString(item, "id"),
                name = getString(item, "name"),
                preview = getString(item, "preview"),
                editionDate = getString(item, "edition_date")
            )
        )
    }
    return list
}

/**
 * Same unchecked cast as parsePublications. The edition date and preview are copied as strings.
 */
fun parseEditions(array: JsonArray): List<Edition> {
    val list = mutableListOf<Edition>()
    for (item in array) {
        item as JsonObject
        list.add(
            Edition(
                id = getString(item, "id"),
                title = getString(item, "title"),
                url = getString(item, "url"),
                editionDate = getString(item, "edition_date"),
                preview = getString(item, "preview")
            )
        )
    }
    return list
}

/**
 * Reads the image, the pdf and the page size from resources. The same width and height are passed
 * to parsePageSegments, so every Region carries the page size beside its own box. assets is an
 * object keyed by uuid and is handled by parsePageAssets.
 */
fun parsePageDetail(json: JsonObject): PageDetail {
    val resources = getJsonObject(json, "resources")
    return PageDetail(
        uuid = getString(json, "uuid"),
        title = getString(json, "title"),
        image = getString(resources, "image_url"),
        pdf = getString(resources, "pdf_url"),
        height = getInt(resources, "height"),
        width = getInt(resources, "width"),
        segments = parsePageSegments(
            getJsonArray(json, "segments"),
            getInt(resources, "width"),
            getInt(resources, "height")
        ),
        assets = parsePageAssets(getJsonObject(json, "assets"))
    )
}

/**
 * Each segment is parsed inside its own try. A non-object segment or region throws, the segment is
 * logged and skipped, and the loop moves on, so one bad region drops its whole segment but not the
 * others. Example: with width 1000 and height 1500, every Region gets totalWidth 1000 and
 * totalHeight 1500, whatever its own size.
 */
fun parsePageSegments(array: JsonArray, width: Int, height: Int): List<Segment> {
    val segments = mutableListOf<Segment>()
    for (segment in array) {
        try {
            segment as JsonObject
            // Regions are collected before the Segment is built, so a failure part way through
            // leaves no partial segment in the list.
            val regions = mutableListOf<Region>()
            for (region in getJsonArray(segment, "regions")) {
                region as JsonObject
                regions.add(
                    Region(
                        top = getInt(region, "top"),
                        left = getInt(region, "left"),
                        bottom = getInt(region, "bottom"),
                        right = getInt(region, "right"),
                        width = getInt(region, "width"),
                        height = getInt(region, "height"),
                        totalWidth = width,
                        totalHeight = height
                    )
                )
            }
            segments.add(
                Segment(
                    id = getInt(segment, "id"),
                    uuid = getString(segment, "uuid"),
                    type = getString(segment, "type"),
                    regions = regions
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    return segments
}

/**
 * Walks the entries of the asset map, and each entry's key becomes the asset uuid. Only entries
 * whose type is exactly cutout or image are kept. title and byline come from the asset's
 * properties object.
 */
fun parsePageAssets(json: JsonObject): List<PageAsset> {
    val assets = mutableListOf<PageAsset>()

    json.entrySet().forEach {
        val value = it.value
        if (value != null) {
            // asJsonObject throws for a value that is not an object, and nothing here catches it.
            val asset = value.asJsonObject
            if (asset == null || (getString(asset, "type") != "cutout" && getString(asset, "type") != "image")) {
                // return@forEach leaves only the current lambda call, which works like continue
                // for this entry.
                return@forEach
            } else {
                assets.add(
                    PageAsset(
                        uuid = it.key,
                        type = getString(asset, "type"),
                        url = getString(asset, "url"),
                        title = getString(getJsonObject(asset, "properties"), "title"),
                        byline = getString(getJsonObject(asset, "properties"), "byline")
                    )
                )
            }
        }
    }
    return assets
}

/**
 * Reads the pages array and skips non-object pages. page is kept as a string and section as a
 * string array. The PageModel arguments are positional, with sections placed before preview and
 * url.
 */
fun parseEditionPages(json: JsonObject): List<PageModel> {
    val list = mutableListOf<PageModel>()

    val pages = getJsonArray(json, "pages")
    for (page in pages) {
        if (page is JsonObject) {
            val id = getString(page, "id")
            val pageNum = getString(page, "page")
            val preview = getString(page, "preview")
            val url = getString(page, "url")
            val sections = getStringArray(page, "section")
            list.add(PageModel(id, pageNum, sections, preview, url))
        }
    }

    return list
}

/**
 * Unlike the daily and hourly weather parsers, this one skips non-object elements instead of
 * casting them. The start and end times come from the _local keys and stay strings.
 */
fun parseWeatherAlerts(array: JsonArray): List<WeatherAlert> {
    val list = mutableListOf<WeatherAlert>()
    for (item in array) {
        if (item is JsonObject) {
            list.add(
                WeatherAlert(
                    headline = getString(item, "headline"),
                    bulletin = getString(item, "bulletin"),
                    urgency = getString(item, "urgency"),
                    type = getString(item, "type"),
                    geographicName = getString(item, "geographic_name"),
                    startTime = getString(item, "start_time_local"),
                    endTime = getString(item, "end_time_local")
                )
            )
        }
    }
    return list
}
