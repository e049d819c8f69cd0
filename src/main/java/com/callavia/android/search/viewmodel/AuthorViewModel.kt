/*
 * Loads an author's profile and item list through the repository and publishes each to its own
 * LiveData. Each call runs inside load from LoadingViewModel. The two calls set separate fields,
 * so neither depends on the other.
 */
package com.callavia.android.search.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.callavia.android.base.LoadingViewModel
import com.callavia.android.search.SearchRepository
import com.callavia.android.search.model.Author
import com.callavia.android.search.model.SearchItem

/**
 * An author's profile and recent items, from the server.
 */
class AuthorViewModel(private val repository: SearchRepository) : LoadingViewModel() {
    private val _author = MutableLiveData<Author>()
    val author: LiveData<Author> = _author
    private val _authorItems = MutableLiveData<List<SearchItem>>()
    val authorItems: LiveData<List<SearchItem>> = _authorItems

    fun getAuthorProfile(authorId: String) {
        load { _author.value = repository.getAuthor(authorId) }
    }

    fun getAuthorsItems(authorId: String) {
        // Only the items are kept; the page's total and limit are dropped.
        load { _authorItems.value = repository.getAuthorItems(authorId).items }
    }
}
