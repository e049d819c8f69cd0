/*
 * Declares a bookmark repository type that has no members.
 */
package com.callavia.android.sections

interface BookmarkRepository
