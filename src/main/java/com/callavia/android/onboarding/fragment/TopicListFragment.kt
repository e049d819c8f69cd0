/*
 * Shows one check box per topic: notification topics or favourite sections, depending on the
 * argument given to create. Each toggle is stored in Prefs at once. For a notification topic, an
 * unchecked box is stored as an unsubscribe time. If any notification box changed, onDestroyView
 * registers the push token again with the topics now chosen.
 */
package com.callavia.android.onboarding.fragment

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.databinding.FragmentTopicListBinding
import com.callavia.android.db.Prefs
import com.callavia.android.notifications.fetchPushToken
import com.callavia.android.notifications.registerPushTopics
import com.callavia.android.onboarding.leaveStep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Topics with a check box each: the profile config's topics to get notifications for, or the
 * main config's favourite sections. Leaving a changed notification list tells the server the
 * chosen topics.
 */
class TopicListFragment : Fragment(R.layout.fragment_topic_list) {
    /**
     * Set by any notification toggle, even one that was later undone, and cleared once the server
     * call is launched.
     */
    private var notificationsChanged = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentTopicListBinding.bind(view)
        val notifications = requireArguments().getBoolean(NOTIFICATIONS)
        binding.tvTitle.setText(if (notifications) R.string.lbl_notification_settings else R.string.lbl_favorite_sections)
        // Each topic's id and its label, a notification topic's with its description under it.
        val topics = if (notifications) ProfileConfig.notificationTopics.map { it.id to "${it.label}\n${it.description}".trim() }
        else AppConfig.config.topics.map { it.id to it.title }
        for ((id, label) in topics) {
            binding.llTopics.addView(CheckBox(requireContext()).apply {
                text = label
                // A notification topic counts as followed when its unsubscribe time is 0, the same
                // test registerPushTopics uses.
                isChecked = if (notifications) Prefs.getUnsubscribeTopicTime(id) == 0L
                else Prefs.isSectionTopicFavorite(id)
                setOnCheckedChangeListener { _, checked ->
                    if (notifications) {
                        // 0 marks the topic as followed again; the current time records when it
                        // was turned off.
                        Prefs.saveUnsubscribeTopicTime(id, if (checked) 0 else System.currentTimeMillis())
                        notificationsChanged = true
                    } else {
                        // The id is removed first and added back only when checked, so a tick adds
                        // it and an untick removes it whatever the earlier state was.
                        val others = Prefs.getFavoriteTopics() - id
                        Prefs.saveFavoriteTopics(if (checked) others + id else others)
                    }
                }
            })
        }
        binding.bDone.setOnClickListener { leaveStep() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (notificationsChanged) {
            notificationsChanged = false
            // A new scope is used instead of one tied to the view, so the request is not cancelled
            // along with the view; runCatching discards any failure.
            CoroutineScope(Dispatchers.Main).launch {
                runCatching { registerPushTopics(fetchPushToken()) }
            }
        }
    }

    companion object {
        private const val NOTIFICATIONS = "notifications"

        /**
         * The list type is passed in the arguments bundle so that it is still there when the
         * fragment manager recreates the fragment.
         */
        fun create(notifications: Boolean) = TopicListFragment().apply {
            arguments = bundleOf(NOTIFICATIONS to notifications)
        }
    }
}
