package com.callavia.android.search.ui

import com.callavia.android.base.BaseActivity

/** Base of [AuthorActivity]; Hilt's generated base is not built here. */
abstract class Hilt_AuthorActivity : BaseActivity()
