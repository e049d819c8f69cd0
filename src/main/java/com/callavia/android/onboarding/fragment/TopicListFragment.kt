package com.callavia.android.onboarding.fragment

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.databinding.FragmentTopicListBinding
import com.callavia.android.db.Prefs
import com.callavia.android.notifications.fetchPushToken
import com.callavia.android.notifications.registerPushTopics
import com.callavia.android.onboarding.leaveStep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The config's topics with a check box each: the topics to get notifications for, or the
 * favourite sections. Leaving a changed notification list tells the server the chosen topics.
 */
class TopicListFragment : Fragment(R.layout.fragment_topic_list) {
    private var notificationsChanged = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentTopicListBinding.bind(view)
        val notifications = requireArguments().getBoolean(NOTIFICATIONS)
        binding.tvTitle.setText(if (notifications) R.string.lbl_notification_settings else R.string.lbl_favorite_sections)
        for (topic in AppConfig.config.topics) {
            binding.llTopics.addView(CheckBox(requireContext()).apply {
                text = topic.title
                isChecked = if (notifications) Prefs.getUnsubscribeTopicTime(topic.id) == 0L
                else Prefs.isSectionTopicFavorite(topic.id)
                setOnCheckedChangeListener { _, checked ->
                    if (notifications) {
                        Prefs.saveUnsubscribeTopicTime(topic.id, if (checked) 0 else System.currentTimeMillis())
                        notificationsChanged = true
                    } else {
                        val others = Prefs.getFavoriteTopics() - topic.id
                        Prefs.saveFavoriteTopics(if (checked) others + topic.id else others)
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
            CoroutineScope(Dispatchers.Main).launch {
                runCatching { registerPushTopics(fetchPushToken()) }
            }
        }
    }

    companion object {
        private const val NOTIFICATIONS = "notifications"

        fun create(notifications: Boolean) = TopicListFragment().apply {
            arguments = bundleOf(NOTIFICATIONS to notifications)
        }
    }
}
