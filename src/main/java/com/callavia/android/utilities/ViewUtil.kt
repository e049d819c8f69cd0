/*
 * Extension helpers for Android views and contexts. They resolve the hosting activity, show a
 * non-cancellable progress dialog, show toasts, hide the soft keyboard and spin a loading icon.
 * They also load images with Glide through a fixed fallback chain, render HTML with filtered link
 * handling, pad views for system bars and put drawables inline in text. The top-level functions
 * with plain parameters wrap the extensions so they can be called without extension syntax.
 */
package com.callavia.android.utilities

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.bumptech.glide.Glide
import com.callavia.android.R
import com.callavia.android.appsetup.config.AppConfig
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.base.BaseActivity
import com.callavia.android.base.ExternalWebViewActivity
import com.callavia.android.customviews.InternalLinkMovementMethod
import com.callavia.android.utilities.network.isValidURL

import dagger.hilt.android.internal.managers.FragmentComponentManager

/**
 * findActivity unwraps any ContextWrapper chain to reach the activity. The cast throws
 * ClassCastException if that activity is not a BaseActivity.
 */
fun View.activity(): BaseActivity {
    return FragmentComponentManager.findActivity(context) as BaseActivity
}

/**
 * The dialog is already showing when it is returned. It cannot be cancelled, so the caller must
 * keep it and dismiss it.
 */
fun Context.showProgressBar(): Dialog {
    val progressDialog = Dialog(this)
    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    // The transparent background and the cleared dim flag leave only the layout's own content
    // visible over the screen.
    progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    progressDialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    progressDialog.setContentView(R.layout.dialog_progress)
    progressDialog.setCancelable(false)
    progressDialog.show()
    return progressDialog
}

fun Context.showToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}


fun Activity.hideKeyboard() {
    val inputMethodManager =
        getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    // When nothing has focus, a new View stands in so that the call still has a view to take a
    // window token from.
    inputMethodManager.hideSoftInputFromWindow(
        (currentFocus ?: View(this)).windowToken,
        0
    )
}

fun AppCompatImageView.setProgressAnimation() {
    val rotate =
        AnimationUtils.loadAnimation(context, R.anim.rotate_clockwise)
    rotate.repeatMode = Animation.INFINITE
    setImageResource(R.drawable.ic_circle_loading_icon)
    startAnimation(rotate)
}

/**
 * Passing 0 as the fallback makes loadImageWithDefault do nothing for an invalid URL. The current
 * image stays, unless hideView hides the view.
 */
fun ImageView.loadImage(url: String?, hideView: Boolean = false) {
    loadImageWithDefault(url, 0, hideView)
}

fun loadImage(view: ImageView, url: String?) = view.loadImage(url)

fun ImageView.loadImageWithDefault(
    url: String?,
    defaultImageRes: Int? = null,
    hideView: Boolean = false
) {
    val blockDefaultImage = CustomizationConfig.blockDefaultImage
    val defaultImage = AppConfig.getDefaultImageUrl(this.context)

    // Branches are tried in order. Only the first one sets the view VISIBLE, so the fallback
    // branches leave visibility as it was. For example, with url = null, defaultImageRes = null,
    // hideView = false, an invalid blockDefaultImage and a valid app default URL, the app default
    // URL is loaded.
    when {
        // A null or malformed url fails isValidURL and falls through to the fallbacks.
        url.isValidURL() -> {
            this.visibility = View.VISIBLE
            Glide.with(context).load(url).into(this)
        }
        hideView -> {
            this.visibility = View.GONE
        }
        // This branch has to come before the non-null check, or 0 would be passed to
        // setImageResource.
        defaultImageRes == 0 -> {
            // 0 means no fallback image is wanted
        }
        defaultImageRes != null -> {
            this.setImageResource(defaultImageRes)
        }
        blockDefaultImage.isValidURL() -> {
            Glide.with(this.context).load(blockDefaultImage).into(this)
        }

        defaultImage.isValidURL() -> {
            Glide.with(context).load(defaultImage).into(this)
        }
        else -> {
            this.setImageResource(R.drawable.default_image)
        }
    }
}


fun TextView.setClickableHtml(html: String) {
    val sequence = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
    setClickableHtml(sequence)
}

fun TextView.setClickableHtml(html: Spanned) {
    text = html
    linksClickable = true

    // Link taps go to this lambda. Only URLs that parse, or mailto: and tel: links, open
    // ExternalWebViewActivity. Any other link does nothing.
    movementMethod = InternalLinkMovementMethod { url ->
        if (url.isValidURL() || url.startsWith("mailto:") || url.startsWith("tel:")) {
            ExternalWebViewActivity.create(context, url)
        }
    }
}

fun View.applyScreenInsets(actionbar: View? = null) {
    // The view gets the system-bar insets as left, right and bottom padding, and the top inset
    // goes to actionbar as its top padding. For example, a 24 px status bar and a 48 px navigation
    // bar give the view padding (0, 0, 0, 48) and the actionbar a top padding of 24. Any padding
    // set earlier is overwritten.
    ViewCompat.setOnApplyWindowInsetsListener(
        this
    ) { view, windowInset ->
        windowInset.getInsets(WindowInsetsCompat.Type.systemBars()).apply {
            view.setPadding(left, 0, right, bottom)
            actionbar?.setPadding(0, top, 0, 0)
        }
        // Returning CONSUMED stops the insets from reaching child views.
        WindowInsetsCompat.CONSUMED
    }
}

/**
 * The JvmName is needed because the extension above compiles to the same JVM signature, (View,
 * View).
 */
@JvmName("applyScreenInsetsTo") fun applyScreenInsets(view: View, actionbar: View? = null) = view.applyScreenInsets(actionbar)

/**
 * Only the first occurrence of atText gets an image span sized imgWidth by imgHeight. Missing text
 * or a null drawable leaves the text unchanged. For example, "Price ★ 5" with atText "★" gives
 * start 6 and a span over 6 to 7.
 */
fun TextView.addImage(atText: String, @DrawableRes imgSrc: Int, imgWidth: Int, imgHeight: Int) {
    val ssb = SpannableStringBuilder(text)
    val start = text.indexOf(atText)

    if (start >= 0) {
        ContextCompat.getDrawable(context, imgSrc)?.apply {
            mutate()
            setBounds(0, 0, imgWidth, imgHeight)
            val align: DynamicDrawableSpan = VerticalImageSpan(this)
            // With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the span's start falls inside the
            // span and text inserted at its end does not.
            ssb.setSpan(align, start, start + atText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            setText(ssb, TextView.BufferType.SPANNABLE)
        }
    }
}

/**
 * The JvmName avoids the JVM signature clash with the TextView.addImage extension.
 */
@JvmName("addImageTo") fun addImage(view: TextView, atText: String, @DrawableRes imgSrc: Int, imgWidth: Int, imgHeight: Int) = view.addImage(atText, imgSrc, imgWidth, imgHeight)
