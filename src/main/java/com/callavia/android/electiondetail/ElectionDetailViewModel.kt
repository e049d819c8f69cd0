package com.callavia.android.electiondetail

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.callavia.android.base.LoadingViewModel
import com.callavia.android.utilities.network.apiGet
import com.callavia.android.utilities.network.getJsonFromString
import com.callavia.android.utilities.network.parseElectionStats

class ElectionDetailViewModel : LoadingViewModel() {
    private val _electionStats = MutableLiveData<ElectionStats>()
    val electionStats: LiveData<ElectionStats> = _electionStats

    fun loadItem(id: String) {
        load { _electionStats.value = parseElectionStats(getJsonFromString(apiGet("elections/${Uri.encode(id)}"))) }
    }
}
