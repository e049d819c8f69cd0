package com.callavia.android.eedition.ui

import com.callavia.android.base.BaseActivity

/** Base of [EEditionPagesActivity]; Hilt's generated base is not built here. */
abstract class Hilt_EEditionPagesActivity : BaseActivity()
