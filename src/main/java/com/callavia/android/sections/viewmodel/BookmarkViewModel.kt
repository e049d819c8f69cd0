/*
 * Pairs a bookmark repository with a context helper in a view model that declares no members.
 */
package com.callavia.android.sections.viewmodel

import androidx.lifecycle.ViewModel
import com.callavia.android.sections.BookmarkRepository
import com.callavia.android.utilities.ContextUtil

class BookmarkViewModel(private val repository: BookmarkRepository, private val contextUtil: ContextUtil) : ViewModel()
