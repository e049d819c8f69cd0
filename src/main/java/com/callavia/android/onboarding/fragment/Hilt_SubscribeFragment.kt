package com.callavia.android.onboarding.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.callavia.android.ViewModelFactory

/** Base of [SubscribeFragment]; Hilt's generated base is not built here. */
abstract class Hilt_SubscribeFragment : Fragment() {
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = ViewModelFactory
}
