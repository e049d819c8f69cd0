package com.callavia.android.eedition.viewmodel

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.callavia.android.base.LoadingViewModel
import com.callavia.android.eedition.model.PageDetail
import com.callavia.android.eedition.model.PageModel
import com.callavia.android.utilities.network.apiGet
import com.callavia.android.utilities.network.getJsonFromString
import com.callavia.android.utilities.network.getString
import com.callavia.android.utilities.network.parseEditionPages
import com.callavia.android.utilities.network.parsePageDetail
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * State of the e-edition reader, shared by the activity and the page fragment it shows.
 */
class EEditionPagesViewModel : LoadingViewModel() {
    private val _pages = MutableLiveData<List<PageModel>>()
    val pages: LiveData<List<PageModel>> = _pages
    private val _pageDetails = MutableLiveData<PageDetail?>()
    val pageDetails: LiveData<PageDetail?> = _pageDetails
    private val _pdfData = MutableLiveData<Pair<String, Boolean>?>()
    val pdfData: LiveData<Pair<String, Boolean>?> = _pdfData
    private val _isEditing = MutableLiveData(false)
    val isEditing: LiveData<Boolean> = _isEditing
    private val _showDrawingButton = MutableLiveData(false)
    val showDrawingButton: LiveData<Boolean> = _showDrawingButton
    private val _drawingButtonClicked = MutableLiveData(false)
    val drawingButtonClicked: LiveData<Boolean> = _drawingButtonClicked
    val pageDoubleClicked = MutableLiveData<Boolean?>()
    val pageSelected = MutableLiveData(-1)
    private var pagePosition = 0

    val currentPageModel: PageModel?
        get() = getCurrentPage()
    val isCurrentPagePuzzle: Boolean
        get() = currentPageModel?.let { isPuzzle(it) } ?: false

    /** Position of the first page in a puzzle section, or -1. */
    val firstPuzzlePage: Int
        get() = pages.value?.indexOfFirst { isPuzzle(it) } ?: -1

    private fun isPuzzle(page: PageModel) = page.sections.any { it.contains("puzzle", true) }

    fun getPagePosition() = pagePosition

    /** A new page starts without details (until its fragment asks) and outside edit mode. */
    fun setPagePosition(position: Int) {
        pagePosition = position
        _pageDetails.value = null
        _isEditing.value = false
    }

    fun getCurrentPage(): PageModel? = pages.value?.getOrNull(pagePosition)

    fun getPages(editionId: String) {
        load {
            _pages.value = parseEditionPages(getJsonFromString(apiGet("editions/${Uri.encode(editionId)}/pages")))
        }
    }

    /** Details that arrive after the reader has moved to another page are dropped. */
    fun getPageDetails(pageId: String) {
        load {
            val detail = parsePageDetail(getJsonFromString(apiGet("pages/${Uri.encode(pageId)}")))
            if (getCurrentPage()?.id == pageId) {
                _pageDetails.value = detail
            }
        }
    }

    /** Emits the details again after the next layout pass, so the page is fitted anew. */
    fun refreshPage() {
        viewModelScope.launch {
            delay(100)
            _pageDetails.value?.let { _pageDetails.value = it }
        }
    }

    fun loadPdfData(editionId: String, share: Boolean) {
        load {
            val json = getJsonFromString(apiGet("editions/${Uri.encode(editionId)}/pdf"))
            _pdfData.value = Pair(getString(json, "url"), share)
        }
    }

    fun consumePdfData() {
        _pdfData.value = null
    }

    fun showDrawingButton(show: Boolean) {
        _showDrawingButton.value = show
    }

    /** A click is a pulse: observers see true, and a fragment created later sees false. */
    fun onDrawingButtonClicked() {
        _drawingButtonClicked.value = true
        _drawingButtonClicked.value = false
    }

    fun setEditMode(on: Boolean) {
        _isEditing.value = on
    }
}
