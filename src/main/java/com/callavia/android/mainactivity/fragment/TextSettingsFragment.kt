/*
 * Lets the user pick the article text size on a seek bar and choose whether it follows the system
 * text scale. Each change is written to Prefs at once, and the sample text is then redrawn from
 * Prefs.
 */
package com.callavia.android.mainactivity.fragment

import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import com.callavia.android.R
import com.callavia.android.databinding.FragmentTextSettingsBinding
import com.callavia.android.db.Prefs

/**
 * The article text size (seven steps) and whether it follows the system's text scale.
 */
class TextSettingsFragment : Fragment(R.layout.fragment_text_settings) {
    private lateinit var binding: FragmentTextSettingsBinding

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentTextSettingsBinding.bind(view)
        // Both values are set before the listeners are attached, so restoring the saved values
        // does not write them back.
        binding.sbFontSize.progress = Prefs.getFontSetting()
        binding.cbSystemSize.isChecked = Prefs.isDynamicFontEnabled()
        binding.sbFontSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The value is saved on every change, since fromUser is not checked, and there is
                // no separate save step.
                Prefs.setFontSetting(progress)
                showSample()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        binding.cbSystemSize.setOnCheckedChangeListener { _, checked ->
            Prefs.setDynamicFontEnabled(checked)
            showSample()
        }
        showSample()
    }

    private fun showSample() {
        // Unit and size both come from Prefs rather than from the seek bar, so the sample shows
        // the size that Prefs derives from the saved settings.
        binding.tvSample.setTextSize(Prefs.getTypedValue(), Prefs.getFontValue().toFloat())
    }
}
