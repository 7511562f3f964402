/*
 * Exposes a fixed greeting as read-only LiveData backed by a private mutable holder, plus a
 * loading flag. The companion lazily builds one shared DashboardViewModel under a lock and returns
 * it on every call.
 */
package app.prilalor.ui.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is home Fragment"
    }
    val text: LiveData<String> = _text
    internal var isLoading = MutableLiveData<Boolean>()

    companion object {
        private var instance: DashboardViewModel? = null

        @Synchronized
        fun getInstance(): DashboardViewModel {
            if (instance == null && instance == null) {
                instance = DashboardViewModel()
            }
            return instance!!
        }
    }


}
