/*
 * Shows subscription offers in a RecyclerView and routes a tap on an offer's button to the user
 * view model's checkout. The adapter only inflates rows and hands their views to bindOffer. That
 * function is shared with the square-tile adapter, so both layouts bind an offer the same way. The
 * offer list is fixed at construction.
 */
package com.callavia.android.user.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.ItemProductBinding
import com.callavia.android.user.UserViewModel
import com.callavia.android.user.model.Offer
import com.callavia.android.utilities.loadImage

/** The offers as a list; each row's button starts the checkout for its offer. */
class ProductAdapter(private val offers: List<Offer>, private val userViewModel: UserViewModel) :
    RecyclerView.Adapter<ProductAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemProductBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemProductBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = offers.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = with(holder.binding) {
        bindOffer(offers[position], userViewModel, ivImage, tvTitle, tvSubtitle, bBuy)
    }
}

/** Shows [offer] in a row's views; the button starts the checkout for it. */
internal fun bindOffer(
    offer: Offer,
    userViewModel: UserViewModel,
    image: ImageView,
    title: TextView,
    subtitle: TextView,
    button: Button
) {
    image.loadImage(offer.displayImage, hideView = true)
    title.text = offer.displayTitle
    subtitle.text = offer.displaySubtitle
    // A blank subtitle hides its view rather than leaving an empty line.
    subtitle.isVisible = offer.displaySubtitle.isNotEmpty()
    // When the offer has no button text, the localized subscribe label is used instead.
    button.text = offer.buttonText.ifEmpty { button.context.getString(R.string.subscribe) }
    // The button's colours come from the customization config's selected style.
    CustomizationConfig.setSelectedColors(button)
    // The view model looks up the store product for this offer; if the store never listed it, an
    // error is shown instead of a checkout.
    button.setOnClickListener { userViewModel.launchBillingFlow(offer) }
}
