/*
 * Fetches author data through the shared network helper and turns the JSON text into model
 * objects. The profile comes from an author path whose id is URI-encoded, and its answer is parsed
 * as a JSON array. The items come from the search endpoint, with the id passed as the author
 * parameter.
 */
package com.callavia.android.search

import android.net.Uri
import com.android.volley.RequestQueue
import com.callavia.android.search.model.Author
import com.callavia.android.search.model.Search
import com.callavia.android.utilities.network.apiGet
import com.callavia.android.utilities.network.getJsonFromString
import com.callavia.android.utilities.network.parseAuthor
import com.callavia.android.utilities.network.parseSearchItems
import com.google.gson.JsonParser

/** Requests go through [com.callavia.android.utilities.network.apiGet], which uses this same app-wide queue. */
class SearchRepositoryImpl(private val requestQueue: RequestQueue) : SearchRepository {

    override suspend fun getAuthor(id: String): Author =
        parseAuthor(JsonParser.parseString(apiGet("authors/${Uri.encode(id)}")).asJsonArray)

    override suspend fun getAuthorItems(id: String): Search =
        parseSearchItems(getJsonFromString(apiGet("search", mapOf("author" to id))))
}
