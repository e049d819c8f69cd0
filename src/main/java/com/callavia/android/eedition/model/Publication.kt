package com.callavia.android.eedition.model

data class Publication(val id: String, val name: String, val preview: String, val editionDate: String)
