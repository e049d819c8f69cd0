package com.callavia.android.feed.model

data class RaceCandidate(
    val uuid: String,
    val title: String,
    val image: String,
    val incumbent: Boolean,
    val votes: Int,
    val votesPct: Double
)
