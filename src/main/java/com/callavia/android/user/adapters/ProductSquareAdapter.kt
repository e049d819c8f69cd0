/*
 * Shows subscription offers as square tiles and binds each one through the same bindOffer as the
 * list adapter, so a tile's button starts the checkout for its offer. Only the inflated layout
 * differs. The offer list is fixed at construction.
 */
package com.callavia.android.user.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callavia.android.databinding.ItemProductSquareBinding
import com.callavia.android.user.UserViewModel
import com.callavia.android.user.model.Offer

/** The offers as square tiles for a grid; each tile's button starts the checkout for its offer. */
class ProductSquareAdapter(private val offers: List<Offer>, private val userViewModel: UserViewModel) :
    RecyclerView.Adapter<ProductSquareAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemProductSquareBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemProductSquareBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = offers.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = with(holder.binding) {
        // The tile layout names its views like the list row, so the shared binder takes them
        // unchanged.
        bindOffer(offers[position], userViewModel, ivImage, tvTitle, tvSubtitle, bBuy)
    }
}
