/*
 * Holds a search repository and declares no members of its own.
 */
package com.callavia.android.search.viewmodel

import androidx.lifecycle.ViewModel
import com.callavia.android.search.SearchRepository

class ForYouViewModel(private val repository: SearchRepository) : ViewModel()
