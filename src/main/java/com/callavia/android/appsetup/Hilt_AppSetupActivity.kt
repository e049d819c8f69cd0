package com.callavia.android.appsetup

import com.callavia.android.base.BaseActivity

/** Base of [AppSetupActivity]; Hilt's generated base is not built here. */
abstract class Hilt_AppSetupActivity : BaseActivity()
