/*
 * Holds one section topic, which may nest child topics to any depth.
 */
package com.callavia.android.sections.model

data class SectionTopic(
    val id: String,
    val title: String,
    val sectionIcon: String,
    val url: String,
    val type: String,
    val children: List<SectionTopic>,
    val isSubsection: Boolean
)
