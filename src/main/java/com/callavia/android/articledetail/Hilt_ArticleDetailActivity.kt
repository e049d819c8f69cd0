package com.callavia.android.articledetail

import com.callavia.android.base.BaseActivity

/** Base of [ArticleDetailActivity]; Hilt's generated base is not built here. */
abstract class Hilt_ArticleDetailActivity : BaseActivity()
