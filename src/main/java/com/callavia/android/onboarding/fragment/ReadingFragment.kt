/*
 * Lets the user choose between reading articles and the e-edition. The radio texts come from the
 * navigation config when it sets them, the choice is stored in Prefs as soon as it changes, and
 * Done hands off to leaveStep.
 */
package com.callavia.android.onboarding.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.callavia.android.R
import com.callavia.android.databinding.FragmentReadingBinding
import com.callavia.android.db.Prefs
import com.callavia.android.onboarding.leaveStep
import com.callavia.android.utilities.network.parseNavigation

/**
 * The choice between reading articles and the e-edition, with the config's texts for both.
 */
class ReadingFragment : Fragment(R.layout.fragment_reading) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentReadingBinding.bind(view)
        val navigation = parseNavigation(Prefs.getProfileConfig())
        with(navigation) {
            // Title and description go on two lines; trim drops the trailing newline when the
            // description is empty.
            if (readerLandingTitle1.isNotEmpty()) binding.rbClassic.text = "$readerLandingTitle1\n$readerLandingDescription1".trim()
            if (readerLandingTitle2.isNotEmpty()) binding.rbEdition.text = "$readerLandingTitle2\n$readerLandingDescription2".trim()
        }
        // The saved choice is checked before the listener is set, so showing it does not write it
        // back.
        binding.rgReading.check(if (Prefs.isEEdition()) R.id.rbEdition else R.id.rbClassic)
        binding.rgReading.setOnCheckedChangeListener { _, checked -> Prefs.setEEdition(checked == R.id.rbEdition) }
        binding.bDone.setOnClickListener { leaveStep() }
    }
}
