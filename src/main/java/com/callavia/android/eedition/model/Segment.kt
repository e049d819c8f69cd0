package com.callavia.android.eedition.model

data class Segment(val id: Int, val uuid: String, val type: String, val regions: List<Region>)
