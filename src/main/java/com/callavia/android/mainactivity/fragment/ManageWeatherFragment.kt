/*
 * Edits the stored zip code for the weather. The field starts with the saved value, and Save
 * stores the trimmed text, then leaves through the back dispatcher.
 */
package com.callavia.android.mainactivity.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.callavia.android.R
import com.callavia.android.databinding.FragmentManageWeatherBinding
import com.callavia.android.db.Prefs

/**
 * The zip code the weather is shown for.
 */
class ManageWeatherFragment : Fragment(R.layout.fragment_manage_weather) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentManageWeatherBinding.bind(view)
        binding.etZipcode.setText(Prefs.getZipcode())
        binding.bSave.setOnClickListener {
            // The text is trimmed, so spaces around the code are not stored; an empty field stores
            // an empty zip code.
            Prefs.setZipcode(binding.etZipcode.text.toString().trim())
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }
}
