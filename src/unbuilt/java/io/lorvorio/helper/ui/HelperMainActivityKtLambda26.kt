package io.lorvorio.helper.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import androidx.savedstate.internal.SavedStateRegistryImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Lifecycle observer: refreshes the setup checks on resume, or toggles saved-state saving on start and stop. */
class `HelperMainActivityKtLambda-26`(
  val target: Any,
  val classId: Byte,
) : LifecycleEventObserver {
  override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
    // classId selects which of the merged observers runs
    when (classId) {
      0.toByte() -> {
        val model = target as HelperViewModel
        if (event == Lifecycle.Event.ON_RESUME) {
          model.refreshSetupChecks()
          // The probe refresh runs on Dispatchers.IO within viewModelScope, so it ends with the
          // model; the setup checks above run synchronously first.
          model.viewModelScope.launch(Dispatchers.IO) {
            model.refreshProbeState()
          }
        }
      }
      else -> {
        val controller = target as SavedStateRegistryImpl
        // Saving state is allowed only between ON_START and ON_STOP; other events leave the flag
        // as it is.
        if (event == Lifecycle.Event.ON_START) {
          controller.isAllowingSavingState = true
        } else if (event == Lifecycle.Event.ON_STOP) {
          controller.isAllowingSavingState = false
        }
      }
    }
  }
}
