package com.callavia.android.user.ui

import com.callavia.android.base.BaseActivity

/** Base of [LoginActivity]. No screen here reads the Global Privacy Control signal, so it adds nothing to [BaseActivity]. */
open class DetectGPCSignalActivity : BaseActivity()
