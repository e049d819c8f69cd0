package com.callavia.android.eedition.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.callavia.android.ViewModelFactory

/** Base of [PageDetailFragment]; Hilt's generated base is not built here. */
abstract class Hilt_PageDetailFragment(layoutId: Int) : Fragment(layoutId) {
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = ViewModelFactory
}
