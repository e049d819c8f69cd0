/*
 * Holds one page of search results with its total count and limit.
 */
package com.callavia.android.search.model

data class Search(val total: Int, val items: List<SearchItem>, val limit: Int)
