/*
 * Onboarding step that asks for coarse location and stores the user's postal code. onViewCreated
 * fills the header, cover image, button and bottom texts from NavigationConfig. The button logs a
 * prompt event and runs checkLocationPermission, which either goes straight to saveLocation or
 * asks for the permission through the launcher. The launcher's callback logs the user's choice and
 * calls saveLocation only when the permission is granted. saveLocation reads the last known
 * position and reverse-geocodes it, saves the zip code through Prefs, and tells the shared
 * OnboardingViewModel to show the reading step, setting its loading flag around the work.
 */
package com.callavia.android.onboarding.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.location.LocationServices
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.NavigationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.FragmentWeatherBinding
import com.callavia.android.db.Prefs
import com.callavia.android.onboarding.OnboardingFragment
import com.callavia.android.onboarding.OnboardingViewModel
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.loadImage
import java.util.Locale

class WeatherFragment : Fragment(R.layout.fragment_weather) {
    lateinit var binding: FragmentWeatherBinding
    private lateinit var viewModel: OnboardingViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentWeatherBinding.bind(view)
        // The view model is scoped to the activity, so the loading flag and fragment switching are
        // shared with the host and the other onboarding steps.
        viewModel = ViewModelProvider(requireActivity())[OnboardingViewModel::class.java]

        // Config texts replace the layout's defaults only when they are non-empty; an empty value
        // keeps whatever text the layout holds.
        if (NavigationConfig.getWeatherHeaderTitle().isNotEmpty()) {
            binding.tvHeader.text = NavigationConfig.getWeatherHeaderTitle()
        }
        if (NavigationConfig.getWeatherHeaderDescription().isNotEmpty()) {
            binding.tvDescription.text = NavigationConfig.getWeatherHeaderDescription()
        }
        binding.ivCover.loadImage(NavigationConfig.getWeatherUrl())
        if (NavigationConfig.getWeatherButtonText().isNotEmpty()) {
            binding.bSign.text = NavigationConfig.getWeatherButtonText()
        }

        //CHeckbox colors
        binding.ivIcon.backgroundTintList = ColorStateList.valueOf(CustomizationConfig.buttonColor)

        // text at bottom of CTR
        if (NavigationConfig.getWeatherCtrTitle().isNotEmpty()) {
            binding.tvCtrTitle.text = NavigationConfig.getWeatherCtrTitle()
        } else {
            // Unlike the header texts above, an empty CTR title removes the view from the layout
            // instead of keeping a default. The subtitle below follows the same rule.
            binding.tvCtrTitle.visibility = View.GONE
        }
        if (NavigationConfig.getWeatherCtrSubtitle().isNotEmpty()) {
            binding.tvCtrSubTitle.text = NavigationConfig.getWeatherCtrSubtitle()
        } else {
            binding.tvCtrSubTitle.visibility = View.GONE
        }

        CustomizationConfig.setSelectedColors(binding.bSign)
        binding.bSign.setOnClickListener {
            PromptUtil.triggerRedFastPrompt(it.context, "onboarding_weather_enable")
            checkLocationPermission()
        }
    }

    /**
     * The launcher is registered in a property initializer so it exists before the fragment is
     * created, as the Activity Result API requires. On denial only the decline event is logged:
     * the spinner was never started and the user stays on this step.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        PromptUtil.triggerRedFastPrompt(requireActivity(),
            if(isGranted) "permission_location_allow" else "permission_location_decline"
        )
        if (isGranted) {
            saveLocation()
        }
    }

    /**
     * Only coarse location is checked and requested here; fine location is never asked for.
     */
    private fun checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is already granted
            saveLocation()
        } else {
            // Request the permission
            requestPermissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }

    /**
     * The suppression is used because lint cannot see that both callers reach this method only
     * after a coarse-location grant.
     */
    @SuppressLint("MissingPermission")
    private fun saveLocation() {
        // postValue is used because the later updates run inside a Task callback. The flag is
        // cleared on every exit path below.
        viewModel.isLoading.postValue(true)

        val fusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(requireActivity())

        // getting last
        // location from
        // FusedLocationClient
        // object
        fusedLocationProviderClient.lastLocation.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val geocoder = Geocoder(requireContext(), Locale.getDefault())
                try {
                    // The lookup asks for at most one address. A null list throws at the !! and,
                    // like any other exception in this block, lands in the catch.
                    val addressList: MutableList<Address> = geocoder.getFromLocation(
                        task.result.latitude,
                        task.result.longitude,
                        1,
                    )!!
                    // An empty list skips saving but still advances to the reading step, so
                    // onboarding continues without a zip code.
                    if (addressList.isNotEmpty()) {
                        val address = addressList[0]
                        Prefs.setZipcode(address.postalCode)
                    }
                    viewModel.isLoading.postValue(false)
                    viewModel.showFragment(OnboardingFragment.READING_FRAGMENT)
                } catch (e: Exception) {
                    // On failure the dialog is shown and the user stays on this step, where
                    // tapping the button runs the whole flow again.
                    DialogSimpleMessage.create(
                        getString(R.string.unable_to_get_location),
                        childFragmentManager
                    )
                    e.printStackTrace()
                    viewModel.isLoading.postValue(false)
                }

            } else {
                // A failed location task shows the same dialog without trying the geocoder.
                DialogSimpleMessage.create(
                    getString(R.string.unable_to_get_location),
                    childFragmentManager
                )
                viewModel.isLoading.postValue(false)
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // This event is sent on every resume, so returning to this step logs the screen again.
        AnalyticsCollector.sendScreenEvent("Onboarding (Weather)")
    }
}
