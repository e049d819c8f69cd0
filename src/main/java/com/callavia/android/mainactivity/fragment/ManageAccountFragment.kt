/*
 * Shows the signed-in user's e-mail and subscription state, read once from UserProfile when the
 * view is created, so changes made while the screen is open are not shown.
 */
package com.callavia.android.mainactivity.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.callavia.android.R
import com.callavia.android.databinding.FragmentManageAccountBinding
import com.callavia.android.user.UserProfile

/**
 * The signed-in user's e-mail and subscription state.
 */
class ManageAccountFragment : Fragment(R.layout.fragment_manage_account) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentManageAccountBinding.bind(view)
        // An empty user name is treated as nobody signed in, so the not-logged-in text appears
        // instead.
        binding.tvUserName.text = UserProfile.userName.ifEmpty { getString(R.string.not_logged_in) }
        binding.tvSubscription.setText(if (UserProfile.isSubscriber) R.string.subscriber else R.string.not_subscriber)
    }
}
