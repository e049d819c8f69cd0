/*
 * Hosts the page-by-page reader for one e-edition. The view model loads the pages, and each page
 * change swaps in a new PageDetailFragment. Every page change also re-checks access, which can
 * show a paywall, an upgrade prompt or a meter message. A bottom tab bar drives the page strip,
 * puzzle jump, sharing, printing, cropping, hiding the chrome and the fit-mode popup. Sharing,
 * printing and cropping read the current fragment's bitmaps, and for subscribers the full issue
 * goes through the view model's PDF link, which arrives via pdfData. Views are wired in onCreate
 * and react to the view model's LiveData.
 */
package com.callavia.android.eedition.ui

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.print.PrintHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.callavia.android.R
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.appsetup.config.MonetizationConfig
import com.callavia.android.base.DialogSimpleMessage
import com.callavia.android.databinding.ActivityEditionPagesBinding
import com.callavia.android.databinding.DialogShareBitmapBinding
import com.callavia.android.databinding.DialogSharePdfBinding
import com.callavia.android.databinding.PopupEditionScaleBinding
import com.callavia.android.db.Prefs
import com.callavia.android.eedition.adapter.PageAdapter
import com.callavia.android.eedition.model.PageModel
import com.callavia.android.eedition.viewmodel.EEditionPagesViewModel
import com.callavia.android.user.UserProfile
import com.callavia.android.utilities.AnalyticsCollector
import com.callavia.android.utilities.PromptUtil
import com.callavia.android.utilities.applyScreenInsets
import com.callavia.android.utilities.exitFullscreen
import com.callavia.android.utilities.isDeviceTablet
import com.callavia.android.utilities.isNagPaywall
import com.callavia.android.utilities.setFullscreen
import com.callavia.android.utilities.showBannerAd
import com.callavia.android.utilities.showCIOBanner
import com.callavia.android.utilities.showMeterMessage
import com.callavia.android.utilities.showPaywall
import com.callavia.android.utilities.showToast
import com.callavia.android.utilities.showUpgradeMessage
import com.callavia.android.utilities.verifyEdition
import com.callavia.bloxsdk.AccessControl
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@AndroidEntryPoint
class EEditionPagesActivity : Hilt_EEditionPagesActivity() {

    private val viewModel: EEditionPagesViewModel by viewModels()
    lateinit var binding: ActivityEditionPagesBinding
    /**
     * The fragment shown for the current page, replaced on every setPage. It stays null until the
     * first page loads, so share, print and crop do nothing before then.
     */
    private var fragment: PageDetailFragment? = null
    private lateinit var editionId: String
    /**
     * The last access result from verifyAccess, recomputed on each page change and on resume.
     */
    private var result: AccessControl.Result? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditionPagesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        editionId = intent.extras?.getString("edition_id") ?: ""
        applyScreenInsets(binding.root, binding.toolBar)
        binding.toolBar.setBackgroundColor(CustomizationConfig.navBarBackgroundColor)
        binding.ivBack.setColorFilter(CustomizationConfig.navBarTextColor)
        // A horizontal list for the page strip; its adapter is only created when the Pages tab is
        // first chosen.
        binding.rvPages.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        binding.tvPage.setTextColor(CustomizationConfig.navBarTextColor)
        binding.tvBack.setTextColor(CustomizationConfig.navBarTextColor)
        binding.ivForward.setColorFilter(CustomizationConfig.navBarTextColor)
        binding.ivBackward.setColorFilter(CustomizationConfig.navBarTextColor)
        // Leaves the reader with no confirmation.
        binding.ivBack.setOnClickListener {
            finish()
        }
        binding.bShow.setOnClickListener {
            showTabs()
        }
        // The arrow buttons and the invisible side tap areas both move by one page. setPage
        // ignores positions outside the page list, so going past either end does nothing.
        binding.ivForward.setOnClickListener {
            PromptUtil.triggerRedFastPrompt(it.context, "eedition_reader_page_forward")
            setPage(viewModel.getPagePosition() + 1)
        }
        binding.ivBackward.setOnClickListener {
            PromptUtil.triggerRedFastPrompt(it.context, "eedition_reader_page_backward")
            setPage(viewModel.getPagePosition() - 1)
        }
        binding.vRight.setOnClickListener {
            PromptUtil.triggerRedFastPrompt(it.context, "eedition_reader_swipe_forward")
            setPage(viewModel.getPagePosition() + 1)
        }
        binding.vLeft.setOnClickListener {
            PromptUtil.triggerRedFastPrompt(it.context, "eedition_reader_swipe_backward")
            setPage(viewModel.getPagePosition() - 1)
        }
        // The view model decides what a drawing click means; this activity only follows isEditing
        // and showDrawingButton.
        binding.fbStartEdit.setOnClickListener {
            viewModel.onDrawingButtonClicked()
        }
        binding.fbStartEdit.imageTintList = ColorStateList.valueOf(Color.WHITE)
        // Cancelling the crop goes through showTabs, which hides the crop layout and brings the
        // normal chrome back.
        binding.ivCancel.setOnClickListener {
            showTabs()
        }
        // Takes the current crop rectangle as a new bitmap and offers it for sharing.
        binding.ivDone.setOnClickListener {
            val croppedBitmap = binding.cropView.getCroppedImage()
            showCropDialog(croppedBitmap)
        }
        // Aspect ratio buttons; showCropView resets the ratio to 1:1 each time the crop view
        // opens.
        binding.tv1v1.setOnClickListener {
            binding.cropView.setAspectRatio(1, 1)
        }
        binding.tv3v4.setOnClickListener {
            binding.cropView.setAspectRatio(3, 4)
        }
        binding.tv4v3.setOnClickListener {
            binding.cropView.setAspectRatio(4, 3)
        }
        binding.tv16v9.setOnClickListener {
            binding.cropView.setAspectRatio(16, 9)
        }
        binding.tv9v16.setOnClickListener {
            binding.cropView.setAspectRatio(9, 16)
        }

        showCIOBanner(binding.cioBannerTop, "app_eedition_top")
        showCIOBanner(binding.cioBannerBottom, "app_eedition_bottom")

        // Starts loading the pages; the pages observer below reacts when they arrive.
        viewModel.getPages(editionId)

        // While editing, the side tap areas are removed, so taps on the page edges no longer turn
        // pages.
        viewModel.isEditing.observe(this) {
            binding.vLeft.visibility = if (it) View.GONE else View.VISIBLE
            binding.vRight.visibility = if (it) View.GONE else View.VISIBLE
        }
        viewModel.isLoading.observe(this) {
            binding.progressBar.visibility = if (it) View.VISIBLE else View.GONE
        }
        // Each error shows once; consumeError clears it so the dialog does not show again when the
        // observer is re-attached.
        viewModel.errorMessage.observe(this) {
            it?.let {
                DialogSimpleMessage.create(it, supportFragmentManager)
                viewModel.consumeError()
            }
        }
        // Each new page list rebuilds the tabs and shows the stored position with editionOpen set.
        // That opening call keeps the right tap area's image and may show the one-time
        // instructions.
        viewModel.pages.observe(this) {
            setupTabBar()
            setPage(viewModel.getPagePosition(), true)
        }
        // A double tap toggles the chrome. Resetting to null keeps the same event from toggling
        // again.
        viewModel.pageDoubleClicked.observe(this) {
            if (it == true) {
                if (binding.tabLayout.visibility == View.VISIBLE) {
                    hideTabs()
                } else {
                    showTabs()
                }
                viewModel.pageDoubleClicked.postValue(null)
            }
        }
        // A page picked from the strip arrives here; -1 means nothing is pending and is written
        // back once the page is shown.
        viewModel.pageSelected.observe(this) {
            if (it > -1) {
                setPage(it)
                viewModel.pageSelected.postValue(-1)
            }
        }
        // The pair holds the full-issue PDF link and whether it was asked for by Share (true) or
        // Print (false). Sharing sends the link as text; printing opens the bottom sheet with
        // copy, save and print. Consuming it keeps a re-attached observer from acting twice.
        viewModel.pdfData.observe(this) { pair ->
            pair?.let { (url, share) ->
                if (share) {
                    sharePdfLink(url)
                } else {
                    showPdfDialog(url)
                }
                viewModel.consumePdfData()
            }
        }
        viewModel.showDrawingButton.observe(this) {
            binding.flEdit.visibility = if (it) View.VISIBLE else View.GONE
        }

        AnalyticsCollector.sendScreenEvent("EEdition")
        PromptUtil.triggerRedFastPrompt(this, "eedition_publication_view")
    }

    /**
     * Validates the position, swaps the page fragment, checks access, then updates the counter,
     * arrows, tab selection and ads. Example with 10 pages: position 9 shows "Page 10/10", hides
     * the forward arrow and keeps the backward one; position 10 returns at once.
     */
    private fun setPage(position: Int, editionOpen: Boolean = false) {
        val pages = viewModel.pages.value ?: listOf()
        if (position < 0 || position > pages.size - 1) {
            return
        }
        supportFragmentManager.beginTransaction().apply {
            // The old position is compared before setPagePosition updates it. Going from 3 to 4
            // slides in from the right; going back, or re-showing the same position, slides in
            // from the left.
            if (position > viewModel.getPagePosition()) {
                setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
            } else {
                setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right)
            }
            // The position is stored before the new fragment is committed; the fragment is created
            // without arguments.
            viewModel.setPagePosition(position)
            fragment = PageDetailFragment()
            replace(R.id.frContainer, fragment!!)
            commit()
        }
        val currentPage = pages[position]
        verifyAccess(currentPage, editionOpen)
        binding.tvPage.text = "${resources.getString(R.string.page)} ${position + 1}/${pages.size}"
        binding.ivForward.visibility =
            if (position < pages.size - 1) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        binding.ivBackward.visibility =
            if (position <= 0) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }
        if (!editionOpen) {
            binding.vRight.setImageDrawable(null)
        }
        // Selecting a tab runs the tab listener, even when the tab is already selected (as a
        // reselection). Tab 1 is the puzzle tab when puzzles exist, and its branch does not move
        // because the page is already a puzzle. Otherwise the blank last tab is selected, which
        // matches no branch and only hides the page strip.
        if (viewModel.isCurrentPagePuzzle) {
            binding.tabLayout.getTabAt(1)?.select()
        } else {
            binding.tabLayout.getTabAt(binding.tabLayout.tabCount - 1)?.select()
        }
        // The instructions dialog appears only on the first opening ever, tracked in Prefs.
        if (editionOpen && !Prefs.isEditionInstructionsShown()) {
            DialogSimpleMessage.create(getString(R.string.edition_instructions), supportFragmentManager)
            Prefs.setEditionInstructionsShown()
        }
        loadStickyAds()
    }

    /**
     * Rebuilds the tab bar from scratch. Optional tabs depend on whether a puzzle page exists, on
     * the print/share setting and on tablet size. Because tabs are recognised by label text in
     * selectTab, the order here only matters to code that picks tabs by index: setPage picks index
     * 1 and the last index.
     */
    private fun setupTabBar() {
        binding.tabLayout.removeAllTabs()

        binding.tabLayout.addTab(
            binding.tabLayout.newTab()
                .setText(R.string.tab_pages)
                .setIcon(R.drawable.pages)
        )

        // firstPuzzlePage is -1 when the edition has no puzzle page, so the puzzle tab is added
        // only when one exists.
        if (viewModel.firstPuzzlePage != -1) {
            binding.tabLayout.addTab(
                binding.tabLayout.newTab()
                    .setText(R.string.tab_puzzle)
                    .setIcon(R.drawable.puzzle)
            )
        }

        if (!CustomizationConfig.hideEEditionPrintShare()) {
            binding.tabLayout.addTab(
                binding.tabLayout.newTab()
                    .setText(R.string.tab_share)
                    .setIcon(R.drawable.share)
            )

            binding.tabLayout.addTab(
                binding.tabLayout.newTab()
                    .setText(R.string.tab_print)
                    .setIcon(R.drawable.print)
            )
        }

        binding.tabLayout.addTab(
            binding.tabLayout.newTab()
                .setText(R.string.tab_crop)
                .setIcon(R.drawable.crop)
        )

        binding.tabLayout.addTab(
            binding.tabLayout.newTab()
                .setText(R.string.tab_hide)
                .setIcon(R.drawable.hide)
        )

        if (isDeviceTablet()) {
            binding.tabLayout.addTab(
                binding.tabLayout.newTab()
                    .setText(R.string.display)
                    .setIcon(R.drawable.display_24)
            )
        }

        // Empty trailing tab, selected when no other tab applies to the current page
        binding.tabLayout.addTab(
            binding.tabLayout.newTab()
                .setText("")
        )

        binding.tabLayout.tabGravity = TabLayout.GRAVITY_FILL

        binding.tabLayout.setTabTextColors(getTabIconColorStateList())
        binding.tabLayout.setTabIconTint(getTabIconColorStateList())

        // Reselection also runs selectTab, so tapping the same tab again repeats its action, such
        // as sharing or printing. The listener of an earlier setup goes, so a tap acts once.
        binding.tabLayout.clearOnTabSelectedListeners()
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                selectTab(tab.text.toString())
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                selectTab(tab.text.toString())
            }
        })
    }

    /**
     * Tab text and icons use the activated state: one color for the selected tab, the other for
     * the rest.
     */
    private fun getTabIconColorStateList(): ColorStateList {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_activated),
            intArrayOf(-android.R.attr.state_activated)
        )

        val colors = intArrayOf(
            getColor(R.color.selected_tab_color),
            getColor(R.color.un_selected_tab_color)
        )

        return ColorStateList(states, colors)
    }

    /**
     * Runs the action of the tab with the given label. Before any branch, the page strip and the
     * blank trailing tab's view are hidden. A label that matches no branch, such as the blank tab,
     * therefore leaves only those views hidden.
     */
    private fun selectTab(text: String) {
        binding.rvPages.visibility = View.GONE
        binding.tabLayout.getTabAt(binding.tabLayout.tabCount - 1)?.view
            ?.visibility = View.GONE
        when (text) {
            getString(R.string.tab_pages) -> {
                PromptUtil.triggerRedFastPrompt(this, "eedition_reader_pages")
                binding.rvPages.visibility = View.VISIBLE
                // The adapter is created once and then only refreshed, scrolled so the current
                // page is in view.
                if (binding.rvPages.adapter == null) {
                    binding.rvPages.adapter = PageAdapter(viewModel)
                }
                binding.rvPages.adapter?.notifyDataSetChanged()
                binding.rvPages.scrollToPosition(viewModel.getPagePosition())
            }
            getString(R.string.tab_puzzle) -> {
                if (!viewModel.isCurrentPagePuzzle) {
                    setPage(viewModel.firstPuzzlePage)
                }
            }
            getString(R.string.tab_share) -> {
                PromptUtil.triggerRedFastPrompt(this, "eedition_reader_share")
                // Subscribers choose between the current page and the full issue. Others can only
                // share the current page image, and nothing happens if the fragment has no bitmap
                // yet.
                if (UserProfile.isSubscriber) {
                    showShareOptionsDialog()
                } else {
                    fragment?.bitmap?.let {
                        shareBitmap(it)
                    }
                }
            }
            getString(R.string.tab_print) -> {
                PromptUtil.triggerRedFastPrompt(this, "eedition_reader_print")
                if (UserProfile.isSubscriber) {
                    showPrintOptionsDialog()
                } else {
                    printImage()
                }
            }
            getString(R.string.tab_crop) -> {
                PromptUtil.triggerRedFastPrompt(this, "eedition_reader_crop")
                showCropView()
            }
            getString(R.string.tab_hide) -> {
                hideTabs()
            }
            getString(R.string.display) -> {
                showScaleSettingsPopup()
            }
        }
    }

    /**
     * Shows the toolbar and tabs, leaves fullscreen and hides the crop layout. It then calls
     * refreshPage, as hideTabs and the fit-mode popup also do after changing the page's display.
     */
    private fun showTabs() {
        binding.clCrop.visibility = View.GONE
        binding.toolBar.visibility = View.VISIBLE
        binding.tabLayout.visibility = View.VISIBLE
        binding.bShow.visibility = View.GONE
        exitFullscreen(window)
        viewModel.refreshPage()
    }

    /**
     * The reverse of showTabs: hides the chrome, shows the show button and goes fullscreen.
     */
    private fun hideTabs() {
        binding.rvPages.visibility = View.GONE
        binding.toolBar.visibility = View.GONE
        binding.tabLayout.visibility = View.GONE
        binding.bShow.visibility = View.VISIBLE
        setFullscreen(window)
        viewModel.refreshPage()
    }

    /**
     * Yes prints the current page image. No asks the view model for the full-issue PDF with share
     * set to false, so the pdfData observer later opens the PDF sheet.
     */
    private fun showPrintOptionsDialog() {
        DialogSimpleMessage.Builder()
            .setMessage(getString(R.string.what_would_you_like_to_print))
            .setYesMessage(getString(R.string.current_page))
            .setYesListener {
                printImage()
            }
            .setNoMessage(getString(R.string.full_issue))
            .setNoListener {
                viewModel.loadPdfData(editionId, false)
            }
            .show(supportFragmentManager)
    }

    /**
     * Prints the current page bitmap scaled to fit the paper; with no bitmap, no print job starts.
     */
    private fun printImage() {
        val photoPrinter = PrintHelper(this)
        photoPrinter.scaleMode = PrintHelper.SCALE_MODE_FIT
        fragment?.bitmap?.let { bitmap ->
            photoPrinter.printBitmap("image", bitmap)
        }
    }

    /**
     * Yes shares the current page image. No requests the full-issue PDF with share set to true, so
     * the link is later shared as text.
     */
    private fun showShareOptionsDialog() {
        DialogSimpleMessage.Builder()
            .setMessage(getString(R.string.what_would_you_like_to_share))
            .setYesMessage(getString(R.string.current_page))
            .setYesListener {
                fragment?.bitmap?.let {
                    shareBitmap(it)
                }
            }
            .setNoMessage(getString(R.string.full_issue))
            .setNoListener {
                viewModel.loadPdfData(editionId, true)
            }
            .show(supportFragmentManager)
    }


    /**
     * If the bitmap cannot be written to a file, a toast appears instead of the share sheet.
     */
    private fun shareBitmap(bitmap: Bitmap) {
        val bitmapPath = getImageUri(bitmap) ?: return showToast(getString(R.string.share_failed))
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/jpeg"
        intent.putExtra(Intent.EXTRA_STREAM, bitmapPath)
        startActivity(Intent.createChooser(intent, getString(R.string.share_image)))
    }

    private fun sharePdfLink(link: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_TEXT, link)
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, getString(R.string.share_edition)))
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 under cacheDir/images and returns a FileProvider
     * content URI for it. Any exception gives null.
     */
    private fun getImageUri(bitmap: Bitmap): Uri? {
        try {
            val file = File(cacheDir, "images")
            file.mkdirs()
            // The page title names the file, with '/' turned into '_' so it cannot form a
            // subfolder: a title of "A/B" becomes "A_B.jpg". Two pages with the same title reuse
            // one file, and the later one overwrites it.
            val fileName = (viewModel.pageDetails.value?.title ?: "edition_page").replace('/', '_')
            val stream: OutputStream
            val imageFile = File(file, "${fileName}.jpg")
            stream = FileOutputStream(imageFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            stream.flush()
            stream.close()
            return FileProvider.getUriForFile(
                applicationContext,
                "hr.apps.n207032405.fileprovider",
                imageFile
            )
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return null
    }

    /**
     * Hides the chrome and shows the crop layout over the page. It loads the fragment's combined
     * bitmap, if there is one, and resets the ratio to 1:1.
     */
    private fun showCropView() {
        binding.clCrop.visibility = View.VISIBLE
        binding.rvPages.visibility = View.GONE
        binding.toolBar.visibility = View.GONE
        binding.tabLayout.visibility = View.GONE
        setFullscreen(window)
        fragment?.combinedBitmap?.let {
            binding.cropView.setImageBitmap(it)
        }
        binding.cropView.setAspectRatio(1, 1)
    }

    /**
     * The dialog can only be left with Close, which also goes back to fullscreen because the crop
     * layout stays on screen. Share opens the chooser without closing the dialog.
     */
    private fun showCropDialog(bitmap: Bitmap) {
        val mBinding = DialogShareBitmapBinding.inflate(layoutInflater)
        val builder = AlertDialog.Builder(this)
        val dialog = builder.setView(mBinding.root)
            .setCancelable(false)
            .create()
        mBinding.ivImage.setImageBitmap(bitmap)
        mBinding.bShare.setOnClickListener {
            shareBitmap(bitmap)
        }
        mBinding.bClose.setOnClickListener {
            dialog.dismiss()
            setFullscreen(window)
        }
        dialog.show()
    }

    // Shows the banner on every n-th page, where n is the configured interval
    private fun loadStickyAds() {
        val interval = MonetizationConfig.eEditionAdInterval
        if (interval > 0) {
            // Counts pages from 1. With an interval of 3, position 2 (page 3) shows the banner and
            // position 3 (page 4) hides it. With an interval of 0 or less, the ad view is left as
            // it was.
            if ((viewModel.getPagePosition() + 1) % interval == 0) {
                showBannerAd(
                    binding.includeAd,
                    MonetizationConfig.eEditionAdUnit
                )
            } else {
                binding.includeAd.root.visibility = View.GONE
            }
        }
    }

    /**
     * Re-checks access for the current page on return, for example after a sign-in or purchase
     * screen. It passes editionOpen as true.
     */
    override fun onResume() {
        super.onResume()
        viewModel.getCurrentPage()?.let {
            verifyAccess(it, true)
        }
    }

    /**
     * Access is re-evaluated for each page using the edition date from the launch intent. A hard
     * block shows the paywall and dims and disables both arrows. Otherwise the arrows are restored
     * and the restricted view is hidden. A nag-type refusal then shows the upgrade message, and an
     * allowed result with a message shows the meter message.
     */
    private fun verifyAccess(page: PageModel, editionOpen: Boolean) {
        val date = intent.extras?.getString("edition_date") ?: ""
        result = verifyEdition(date, page, editionOpen)
        result?.let { result ->
            if (!result.access && !isNagPaywall(result)) {
                showPaywall(binding.clRestricted, result, editionId)
                binding.ivForward.isEnabled = false
                binding.ivForward.alpha = 0.3f
                binding.ivBackward.isEnabled = false
                binding.ivBackward.alpha = 0.3f
            } else {
                binding.ivForward.isEnabled = true
                binding.ivForward.alpha = 1f
                binding.ivBackward.isEnabled = true
                binding.ivBackward.alpha = 1f
                binding.clRestricted.clRestricted.visibility = View.GONE
                if (!result.access && isNagPaywall(result)) {
                    showUpgradeMessage(binding.clRestricted, result, editionId)
                } else if (!result.message.isNullOrEmpty()) {
                    showMeterMessage(binding.clRestricted, result)
                }
            }
        }
    }

    /**
     * Opens a small popup above the tab bar at the bottom end, 20 px in from the edge and 80 px
     * above the bar's height. The saved fit mode is highlighted in blue. Choosing a mode saves it,
     * refreshes the page and closes the popup.
     */
    private fun showScaleSettingsPopup() {
        val popupBinding = PopupEditionScaleBinding.inflate(LayoutInflater.from(this))
        val popupWindow = PopupWindow(
            popupBinding.root,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )
        popupWindow.showAtLocation(binding.tabLayout, Gravity.BOTTOM or Gravity.END,
            20, binding.tabLayout.height + 80)
        if (Prefs.isFitToHeight()) {
            popupBinding.tvFitToHeight.setTextColor(
                getColor(R.color.blue))
            popupBinding.ivFitToHeight.setColorFilter(getColor(R.color.blue))
        } else {
            popupBinding.tvFitToWidth.setTextColor(
                getColor(R.color.blue))
            popupBinding.ivFitToWidth.setColorFilter(getColor(R.color.blue))
        }
        popupBinding.tvFitToHeight.setOnClickListener {
            Prefs.setFitToHeight(true)
            viewModel.refreshPage()
            popupWindow.dismiss()
        }
        popupBinding.tvFitToWidth.setOnClickListener {
            Prefs.setFitToHeight(false)
            viewModel.refreshPage()
            popupWindow.dismiss()
        }
    }

    /**
     * Bottom sheet for the full-issue link. Copy puts it on the clipboard and Save starts a
     * download, and both close the sheet. Print starts a print job and leaves the sheet open.
     */
    private fun showPdfDialog(file: String) {
        val dialog = BottomSheetDialog(this, R.style.AppBottomSheetDialogTheme)
        val mBinding = DialogSharePdfBinding.inflate(layoutInflater)
        dialog.setContentView(mBinding.root)
        mBinding.tvUrl.text = file
        mBinding.bCancel.setOnClickListener {
            dialog.dismiss()
        }
        mBinding.tvCopy.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("label", file)
            clipboard.setPrimaryClip(clip)
            dialog.dismiss()
        }
        mBinding.tvSave.setOnClickListener {
            downloadFile(file)
            dialog.dismiss()
        }
        mBinding.tvPrint.setOnClickListener {
            printPdfFromUrl(file)
        }
        dialog.show()
    }

    /**
     * Streams the PDF at the URL straight into the print framework. Layout reports a document with
     * no page count and marks the content as changed. Write copies the download in 1 KB chunks
     * into the destination descriptor on an IO coroutine in the activity's lifecycle scope. It
     * then reports all pages, or reports failure with the exception message.
     */
    private fun printPdfFromUrl(url: String) {
        val printAdapter = object : PrintDocumentAdapter() {
            override fun onLayout(
                oldAttributes: PrintAttributes,
                newAttributes: PrintAttributes,
                cancellationSignal: CancellationSignal?,
                callback: LayoutResultCallback?,
                extras: Bundle?
            ) {
                if (cancellationSignal?.isCanceled == true) {
                    callback?.onLayoutCancelled()
                } else {
                    val info = PrintDocumentInfo.Builder("E-edition")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .build()

                    callback?.onLayoutFinished(info, true)
                }
            }

            override fun onWrite(
                pages: Array<out PageRange>?,
                destination: ParcelFileDescriptor?,
                cancellationSignal: CancellationSignal?,
                callback: WriteResultCallback?
            ) {

                lifecycleScope.launch(Dispatchers.IO) {
                    var inputStream: InputStream? = null
                    var outputStream: OutputStream? = null
                    try {
                        inputStream = URL(url).openStream()
                        outputStream = FileOutputStream(destination?.fileDescriptor)

                        val buffer = ByteArray(1024)
                        var bytesRead: Int
                        // read returns -1 at the end of the stream, which ends the loop.
                        while (inputStream.read(buffer).also { bytesRead = it } > 0) {
                            outputStream.write(buffer, 0, bytesRead)
                        }

                        callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback?.onWriteFailed(e.message)
                    } finally {
                        // Both streams are closed whether the copy worked or not; an IOException
                        // while closing is only logged.
                        try {
                            inputStream?.close()
                            outputStream?.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
        val printManager = getSystemService(PRINT_SERVICE) as PrintManager
        printManager.print("PRINT", printAdapter, null)
    }

    /**
     * Saves the PDF to the public Downloads folder as "E-edition.pdf" through the system
     * DownloadManager, on Wi-Fi or mobile data. Before API 33 the storage permission is needed
     * first. Without it, the URL is kept, the permission is requested, and the download is retried
     * from the result callback.
     */
    private fun downloadFile(fileUrl: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingDownloadUrl = fileUrl
            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        try {
            val uri = Uri.parse(fileUrl)
            val request = DownloadManager.Request(uri).apply {
                setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                setTitle("E-edition")
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "E-edition.pdf")
            }
            val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** The link waiting for the storage permission, as pdfData is consumed once its dialog shows. */
    private var pendingDownloadUrl = ""

    /**
     * On grant, downloadFile runs again with the saved URL and now passes the permission check. On
     * denial, nothing happens.
     */
    private val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            downloadFile(pendingDownloadUrl)
        }
    }

    /**
     * Marks the edition as read in PromptUtil before the activity is torn down.
     */
    override fun onDestroy() {
        PromptUtil.eEditionRead = true
        super.onDestroy()
    }
}
