package com.callavia.android.mainactivity.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.callavia.android.R
import com.callavia.android.databinding.FragmentHomeBinding
import com.callavia.android.databinding.ItemHomeBlockBinding
import com.callavia.android.db.Prefs
import com.callavia.android.feed.adapter.AudioSliderAdapter
import com.callavia.android.utilities.fillBlockWithAdCards
import com.callavia.android.utilities.network.parseAppConfig

/**
 * The home feed: the main config's asset-feed blocks that have a screen, each audio slider under
 * its title. The config is parsed afresh here, as ad cards are inserted into the blocks' assets.
 */
class HomeFragment : Fragment(R.layout.fragment_home) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentHomeBinding.bind(view)
        val blocks = parseAppConfig(Prefs.getMainConfig()).assetFeed.filter { it.style == AUDIO_SLIDER }
        for (block in fillBlockWithAdCards(blocks)) {
            val item = ItemHomeBlockBinding.inflate(layoutInflater, binding.llBlocks, true)
            item.tvTitle.text = block.title
            item.tvTitle.visibility = if (block.title.isEmpty()) View.GONE else View.VISIBLE
            item.rvCards.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            item.rvCards.adapter = AudioSliderAdapter(block)
        }
    }

    companion object {
        const val AUDIO_SLIDER = "audio_slider"
    }
}
