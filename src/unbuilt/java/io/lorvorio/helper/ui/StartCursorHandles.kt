package io.lorvorio.helper.ui

import androidx.compose.foundation.text.`CoreTextFieldKt$TextFieldCursorHandle$2$1$1$1`
import androidx.compose.foundation.text.TextDragObserver
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches the two cursor-handle gesture coroutines in [scope] and returns the second job.
 */
fun startCursorHandles(scope: CoroutineScope, pointerScope: PointerInputScope, observer: TextDragObserver): Job {
                    // The first job is launched but not returned, so callers can cancel only the
                    // second one directly; both still end when scope is cancelled.
                    scope.launch(
                        block = `CoreTextFieldKt$TextFieldCursorHandle$2$1$1$1`(pointerScope, observer, null, 1.toByte()) as suspend CoroutineScope.() -> Unit
                    )
                    return scope.launch(
                        block = `CoreTextFieldKt$TextFieldCursorHandle$2$1$1$1`(pointerScope, observer, null, 2.toByte()) as suspend CoroutineScope.() -> Unit
                    )
}
