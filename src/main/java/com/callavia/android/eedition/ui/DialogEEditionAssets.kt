package com.callavia.android.eedition.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.callavia.android.databinding.DialogEeditionAssetsBinding
import com.callavia.android.databinding.ItemEeditionAssetBinding
import com.callavia.android.eedition.model.PageAsset
import com.callavia.android.utilities.loadImage
import com.callavia.android.utilities.openAsset

/**
 * The assets of a tapped cutout: each with its cropped bitmap (or its image), title and byline.
 * A tap on an asset with a link opens what the link names.
 */
class DialogEEditionAssets : DialogFragment() {
    private var assets: List<PageAsset> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bitmaps do not survive a re-creation, so a re-created dialog closes.
        if (assets.isEmpty()) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogEeditionAssetsBinding.inflate(inflater, container, false)
        assets.forEach { asset ->
            val row = ItemEeditionAssetBinding.inflate(inflater, binding.llAssets, true)
            asset.bitmap?.let { row.ivAsset.setImageBitmap(it) } ?: row.ivAsset.loadImage(asset.url, hideView = true)
            row.tvTitle.text = asset.title
            row.tvTitle.isVisible = asset.title.isNotEmpty()
            row.tvByline.text = asset.byline
            row.tvByline.isVisible = asset.byline.isNotEmpty()
            if (asset.url.isNotEmpty()) {
                // The link names the article the cutout shows; the server resolves it.
                row.root.setOnClickListener {
                    openAsset(requireContext(), "", asset.type, "e_edition", asset.url)
                }
            }
        }
        binding.bClose.setOnClickListener { dismiss() }
        return binding.root
    }

    companion object {
        /** Shows the assets whose id is the segment's uuid, or all of them when none matches. */
        fun create(fm: FragmentManager, uuid: String, assets: List<PageAsset>) {
            DialogEEditionAssets().apply {
                this.assets = assets.filter { it.id == uuid }.ifEmpty { assets }
            }.show(fm, "DialogEEditionAssets")
        }
    }
}
