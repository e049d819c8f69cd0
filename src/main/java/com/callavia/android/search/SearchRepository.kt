/*
 * Declares suspending lookups of an author's profile and of the items listed under that author id.
 */
package com.callavia.android.search

import com.callavia.android.search.model.Author
import com.callavia.android.search.model.Search

interface SearchRepository {
    suspend fun getAuthor(id: String): Author

    suspend fun getAuthorItems(id: String): Search
}
