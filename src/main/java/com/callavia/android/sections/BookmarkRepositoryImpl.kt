/*
 * Implements the memberless bookmark repository, holding a Volley request queue.
 */
package com.callavia.android.sections

import com.android.volley.RequestQueue

class BookmarkRepositoryImpl(private val requestQueue: RequestQueue) : BookmarkRepository
