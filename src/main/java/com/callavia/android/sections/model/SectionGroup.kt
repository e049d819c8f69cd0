/*
 * Holds a titled group of section topics with its icon.
 */
package com.callavia.android.sections.model

data class SectionGroup(val id: String, val title: String, val sectionIcon: String, val topics: List<SectionTopic>)
