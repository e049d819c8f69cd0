package com.callavia.android.mainactivity.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.callavia.android.ViewModelFactory

/** Base of [ProfileFragment]; Hilt's generated base is not built here. */
abstract class Hilt_ProfileFragment : Fragment() {
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = ViewModelFactory
}
