package com.callavia.android.user.ui

import com.callavia.android.base.BaseActivity

/** Base of [WebLoginActivity]; Hilt's generated base is not built here. */
abstract class Hilt_WebLoginActivity : BaseActivity()
