package com.callavia.android.electiondetail

import com.callavia.android.base.BaseActivity

/** Base of [ElectionDetailActivity]; Hilt's generated base is not built here. */
abstract class Hilt_ElectionDetailActivity : BaseActivity()
