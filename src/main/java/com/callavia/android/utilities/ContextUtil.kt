package com.callavia.android.utilities

import android.content.Context

/** Hands the application context to view models that need one. */
class ContextUtil(val context: Context)
