/*
 * Shows one e-edition page image with tappable segment overlays on top, plus a drawing mode for
 * puzzle pages, all driven by the activity-scoped EEditionPagesViewModel. When the view is
 * created, it asks the view model for the current page's details. Each non-null pageDetails value
 * then goes to loadImage, which sizes the layout, loads the bitmap with Glide, pads the container
 * and then calls drawSegment to build the overlays from percentage regions. The first tap on an
 * overlay highlights its segment, and a second tap on the same segment opens its assets or
 * article. The drawing toolbar is toggled by the view model's drawingButtonClicked and reset by
 * the close button.
 */
package com.callavia.android.eedition.ui

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.ProfileConfig
import com.callavia.android.customviews.DoubleClickListener
import com.callavia.android.databinding.FragmentPageDetailBinding
import com.callavia.android.db.Prefs
import com.callavia.android.eedition.model.PageDetail
import com.callavia.android.eedition.model.Region
import com.callavia.android.eedition.model.Segment
import com.callavia.android.eedition.viewmodel.EEditionPagesViewModel
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.openAsset
import com.callavia.android.utilities.PromptUtil

import dagger.hilt.android.AndroidEntryPoint

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import top.defaults.colorpicker.ColorPickerPopup

@AndroidEntryPoint
class PageDetailFragment : Hilt_PageDetailFragment(R.layout.fragment_page_detail) {
    /**
     * Id of the highlighted segment, compared with segment ids in selectSegment. It starts at 0,
     * so a segment whose id is 0 counts as already selected on its first tap.
     */
    private var selectedSegmentId: Int = 0

    /**
     * Both lateinit fields are assigned in onViewCreated, and the bitmap getters read binding, so
     * using them earlier throws.
     */
    lateinit var binding: FragmentPageDetailBinding
    lateinit var viewModel: EEditionPagesViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentPageDetailBinding.bind(view)
        // Scoped to the activity, so this instance is the one any requireActivity()-based lookup
        // of EEditionPagesViewModel returns.
        viewModel = ViewModelProvider(requireActivity()).get(EEditionPagesViewModel::class.java)

        // Worked out once per view creation, so the drawing handlers below keep this value even if
        // the page or config changes later.
        val showDrawingButton: Boolean = viewModel.isCurrentPagePuzzle && ProfileConfig.useNativeAndroidEeditionDrawing()

        viewModel.showDrawingButton(showDrawingButton)
        // Toggles drawing from the view's current isDrawingAllowed. Entering drawing turns off
        // scroll and fling so touches reach the page view, and shows the brush sizes and
        // background. Leaving drawing reverses all of these. Emissions of false, or any emission
        // when drawing isn't offered, are ignored.
        viewModel.drawingButtonClicked.observe(viewLifecycleOwner) { clicked ->
            if (clicked && showDrawingButton) {
                // only enable pinching and drawing if the edit mode changed AND has drawing toolbar
                val isEditMode: Boolean = binding.ivPage.isDrawingAllowed
                viewModel.setEditMode(!isEditMode)
                binding.ivPage.allowDrawing(!isEditMode)
                binding.zoomLayout.setScrollEnabled(isEditMode)
                binding.zoomLayout.setFlingEnabled(isEditMode)
                binding.llBrushSizes.visibility = if (!isEditMode) View.VISIBLE else View.GONE
                binding.flBackground.visibility = if (isEditMode) View.GONE else View.VISIBLE
            }
        }


        // Always leaves drawing mode, whatever the current state, restoring scroll and fling,
        // hiding the toolbar and showing the drawing button again.
        binding.ibClose.setOnClickListener {
            if (showDrawingButton) {
                viewModel.showDrawingButton(true)
                viewModel.setEditMode(false)
                binding.ivPage.allowDrawing(false)
                binding.zoomLayout.setScrollEnabled(true)
                binding.zoomLayout.setFlingEnabled(true)
                binding.ivPage.allowDrawing(false)
                binding.llBrushSizes.visibility = View.GONE
                binding.flBackground.visibility = View.GONE
            }
        }
        // mutate() gives this drawable its own state, so tinting its layers doesn't change other
        // drawables loaded from the same resource.
        val colorPicker = AppCompatResources.getDrawable(requireContext(), R.drawable.picker)?.mutate()

        // The outer layer is tinted white and the inner one shows the current brush color. The
        // inner layer is tinted again whenever a new color is picked.
        if (colorPicker is LayerDrawable) {
            val inner = colorPicker.findDrawableByLayerId(R.id.inner)?.mutate()
            val border = colorPicker.findDrawableByLayerId(R.id.outer)?.mutate()
            border?.setTint(Color.WHITE)
            inner?.setTint(binding.ivPage.brushColor)
        }

        binding.ibColorPicker.setImageDrawable(colorPicker)
        binding.ibColorPicker.setOnClickListener {
            // creating popup
            ColorPickerPopup.Builder(requireContext())
                .showValue(false)
                .enableBrightness(true)
                .okTitle("Choose")
                .cancelTitle("Cancel")
                .showIndicator(true)
                .build()
                .show(object : ColorPickerPopup.ColorPickerObserver() {
                    // A picked color changes both the brush and the swatch's inner layer, so the
                    // button always shows the active color.
                    override fun onColorPicked(color: Int) {
                        binding.ivPage.brushColor = color
                        (colorPicker as? LayerDrawable)?.findDrawableByLayerId(R.id.inner)?.setTint(color)
                    }
                })
        }
        // Set before the listener is attached, so this first value doesn't fire onProgressChanged.
        // Every later change sets brushSize, whether it came from the user or not.
        binding.sbBrushSize.progress = binding.ivPage.brushSize
        binding.sbBrushSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                binding.ivPage.brushSize = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })

        // The draw tool starts highlighted. The remove and draw buttons swap the selected tint and
        // white so that only the active tool, eraser or pen, is tinted.
        binding.ibDraw.imageTintList =
            ColorStateList.valueOf(CustomizationConfig.tabSelectedColor)
        binding.ibRemove.setOnClickListener {
            binding.ivPage.setEraserMode(true)
            binding.ibRemove.imageTintList =
                ColorStateList.valueOf(CustomizationConfig.tabSelectedColor)
            binding.ibDraw.imageTintList = ColorStateList.valueOf(Color.WHITE)
        }
        binding.ibDraw.setOnClickListener {
            binding.ivPage.setEraserMode(false)
            binding.ibRemove.imageTintList = ColorStateList.valueOf(Color.WHITE)
            binding.ibDraw.imageTintList =
                ColorStateList.valueOf(CustomizationConfig.tabSelectedColor)
        }

        // postValue hands the double-tap to pageDoubleClicked without waiting, so observers
        // receive it on the main thread after this returns.
        binding.ivPage.setOnClickListener(object : DoubleClickListener() {
            override fun onDoubleClick() {
                viewModel.pageDoubleClicked.postValue(true)
            }
        })

        // Each non-null page detail reloads the image and rebuilds the overlays from scratch.
        viewModel.pageDetails.observe(viewLifecycleOwner) { pageDetails ->
            pageDetails?.let {
                lifecycleScope.launch {
                    loadImage(it)
                }
            }
        }
        // Starts the details request and sends the two screen events. If there is no current page
        // model, nothing is loaded.
        viewModel.currentPageModel?.let {
            viewModel.getPageDetails(it.id)
            AnalyticsCollector.sendScreenEvent("Page ${it.page}")
            AnalyticsCollector.sendSegmentScreenEvent("Page ${it.page}")
        }

    }

    /**
     * Returns the bitmap of the page view's drawable, which is a BitmapDrawable after
     * setImageBitmap. Any other drawable, or an exception such as an unassigned binding, gives
     * null.
     */
    val bitmap: Bitmap? get() {
        try {
            val drawable = binding.ivPage.getDrawable()
            return if (drawable is BitmapDrawable) {
                drawable.bitmap
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Renders the page view through draw(), so the result is whatever the view paints, at the
     * view's size rather than the image's. Before layout the width or height is 0, createBitmap
     * throws, and the getter returns null.
     */
    val combinedBitmap: Bitmap? get() {
        try {
            // Create a new bitmap with the same dimensions as the image view
            val bitmap =
                Bitmap.createBitmap(binding.ivPage.width, binding.ivPage.height, Bitmap.Config.ARGB_8888)

            // Create a canvas to draw on the bitmap
            val canvas = Canvas(bitmap)

            // Draw the image view on the canvas
            binding.ivPage.draw(canvas)

            // Return the combined bitmap
            return bitmap
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Removes the old overlays first, because drawSegment only adds views. The new overlays are
     * built only after the image loads.
     */
    fun loadImage(pageDetail: PageDetail) {
        removeSegment()
        binding.clPage.layoutParams.width = binding.root.measuredWidth
        // The page image sizes the segment overlay area: fit to height takes the full height and
        // the width that keeps the image's aspect, fit to width the reverse.
        if (Prefs.isFitToHeight()) {
            binding.clPage.layoutParams.height = binding.root.measuredHeight
            binding.ivPage.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            binding.ivPage.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            binding.clPage.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            binding.ivPage.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            binding.ivPage.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // The previous page's top padding would otherwise limit the new size.
        binding.clPage.setPadding(0, 0, 0, 0)
        binding.clPage.requestLayout()
        // Falls back to the current page's preview URL. If both are empty, nothing loads and the
        // page is left with no overlays.
        var imageUrl = pageDetail.imageUrl
        if (imageUrl.isEmpty()) {
            imageUrl = viewModel.currentPageModel?.preview ?: ""
        }
        if (imageUrl.isNotEmpty()) {
            // Glide.with(this) ties the request to this fragment's lifecycle.
            Glide.with(this)
                .asBitmap()
                .load(imageUrl)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // Skipped when the fragment has no activity, so a late callback doesn't
                        // touch a detached fragment.
                        activity?.let {
                            binding.ivPage.setImageBitmap(resource)
                            lifecycleScope.launch {
                                // The delays give layout passes time, so the measured sizes
                                // reflect the new bitmap before the padding is worked out and the
                                // overlays are placed.
                                delay(100)
                                // Example: an image view measured at 2400 px in a 2000 px root
                                // gives 400 px of top padding. A shorter image makes this
                                // negative.
                                val paddingHeight =
                                    binding.ivPage.measuredHeight - binding.root.measuredHeight

                                binding.clPage.setPadding(0, paddingHeight, 0, 0)
                                delay(100)
                                // Runs after the padding has been laid out, so flSegments is
                                // measured at its final size.
                                drawSegment()
                            }
                        }
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })

        }
    }

    /**
     * Reads the segments from the view model's current pageDetails, not from the loadImage
     * argument. Each region of each segment becomes one overlay, and all of a segment's overlays
     * share its id as tag, so they are highlighted together.
     */
    fun drawSegment() {
        viewModel.pageDetails.value?.segments?.forEach { segment ->
            val regions: List<Region> = segment.regions
            for (region in regions) {
                val rl = RelativeLayout(requireContext())
                rl.tag = segment.id
                val height = binding.flSegments.measuredHeight
                val width = binding.flSegments.measuredWidth


                // The region values are fractions of flSegments' measured size. For example,
                // widthPercent 0.25 of a 1000 px width gives 250 px, and leftPercent 0.1 gives a
                // 100 px left margin.
                val layoutParams = RelativeLayout.LayoutParams(
                    (region.widthPercent * width).toInt(),
                    (region.heightPercent * height).toInt()
                )
                layoutParams.setMargins(
                    (region.leftPercent * width).toInt(),
                    (region.topPercent * height).toInt(),
                    0,
                    0
                )
                rl.layoutParams = layoutParams
                // The background is mutated so each overlay's stroke can change on its own. The 2
                // px stroke starts transparent, so overlays are invisible until selected.
                rl.background = ContextCompat.getDrawable(requireContext(), R.drawable.rl_bg)
                val drawable = rl.background as GradientDrawable
                drawable.mutate()
                drawable.setStroke(2, Color.TRANSPARENT)
                val segmentImageView = createSegmentImageView()
                rl.addView(segmentImageView)
                // Each tap fires the prompt before the select-or-open logic.
                rl.setOnClickListener {
                    PromptUtil.triggerRedFastPrompt(it.context, "eedition_reader_segment")
                    selectSegment(segment)
                }
                binding.flSegments.addView(rl)
            }
        }
    }

    /**
     * Builds a 50×50 px faded triangle pinned to the overlay's top-right corner. It is neither
     * clickable nor enabled, so taps go to the parent overlay.
     */
    private fun createSegmentImageView(): ImageView {
        val segmentImageView = ImageView(requireContext())
        val layoutParams = RelativeLayout.LayoutParams(50, 50)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        segmentImageView.layoutParams = layoutParams
        segmentImageView.isClickable = false
        segmentImageView.isEnabled = false
        segmentImageView.setImageResource(R.drawable.triangle_top_icon)
        val filterColor = Color.parseColor("#4175AA")
        segmentImageView.setColorFilter(filterColor)
        segmentImageView.alpha = 0.3f
        return segmentImageView
    }

    /**
     * A second tap on the selected segment opens it: cutout and image types show the assets
     * dialog, and any other type opens the segment uuid as an article. Otherwise the segment
     * becomes selected, and every overlay is restroked, accent color for tags matching the
     * selected id and transparent for the rest.
     */
    private fun selectSegment(segment: Segment) {
        if (selectedSegmentId == segment.id) {
            when (segment.type) {
                "cutout", "image" -> {
                    showAssetsDialog(segment.uuid)
                }

                else -> {
                    openAsset(requireContext(), segment.uuid, "article", "e_edition", "")
                }
            }

        } else {
            selectedSegmentId = segment.id
            for (view in binding.flSegments.children) {
                if (view is RelativeLayout) {
                    // Relies on every RelativeLayout child having the GradientDrawable background
                    // set in drawSegment.
                    val drawable = view.background as GradientDrawable
                    drawable.mutate()
                    val tag = view.tag
                    if (tag is Int && selectedSegmentId == tag) {
                        drawable.setStroke(2, CustomizationConfig.blockAccentColor)
                    } else {
                        drawable.setStroke(2, Color.TRANSPARENT)
                    }
                }
            }
        }
    }

    /**
     * Removes every direct child of flSegments that isn't an ImageView, one per pass. Each pass
     * rescans from index 0 because a removal shifts the later indices, and the loop stops after a
     * pass that removes nothing. Example: [ImageView, overlay, overlay] takes two removing passes,
     * then a third pass that ends the loop.
     */
    private fun removeSegment() {
        var allViewsRemoved = false
        while (!allViewsRemoved) {
            val initialChildCount = binding.flSegments.childCount
            var viewRemovedInThisIteration = false

            for (i in 0 until initialChildCount) {
                val childView = binding.flSegments.getChildAt(i)
                if (childView !is ImageView) {
                    binding.flSegments.removeView(childView)
                    viewRemovedInThisIteration = true
                    break // break the for loop, while loop will continue if needed
                }
            }

            if (!viewRemovedInThisIteration) {
                allViewsRemoved = true
            }
        }
    }

    /**
     * Crops the first region of every cutout segment, not only the tapped one, and stores the crop
     * on each asset whose id equals that segment's uuid, then opens the dialog with the tapped
     * uuid and all assets. Those assets belong to the view model's current page details, so the
     * crops stay on them.
     */
    private fun showAssetsDialog(uuid: String) {
        val pageDetail = viewModel.pageDetails.value
        pageDetail?.let {
            val assets = it.assets
            try {
                // crop each cutout region from the page image and attach it to the matching asset
                val segments = it.segments
                segments.forEach { segment ->
                    try {
                        if (segment.type == "cutout" && segment.regions.isNotEmpty()) {
                            val region = segment.regions[0]
                            val drawable = binding.ivPage.getDrawable() as BitmapDrawable
                            val pageBitmap: Bitmap = drawable.getBitmap()
                            // Uses the bitmap's pixel size, not the view's. For example,
                            // leftPercent 0.1 of a 2000 px wide bitmap gives x = 200.
                            val resultBitmap = Bitmap.createBitmap(
                                pageBitmap,
                                (region.leftPercent * pageBitmap.width).toInt(),
                                (region.topPercent * pageBitmap.height).toInt(),
                                (region.widthPercent * pageBitmap.width).toInt(),
                                (region.heightPercent * pageBitmap.height).toInt()
                            )
                            assets
                                .filter { asset -> asset.id == segment.uuid }
                                .forEach { asset -> asset.bitmap = resultBitmap }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                DialogEEditionAssets.create(childFragmentManager, uuid, assets)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
