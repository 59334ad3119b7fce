/*
 * Creates the HelperViewModel through ViewModelProvider scoped to this activity, so the same model
 * outlives configuration changes, and renders HelperGuidedScreen with it inside a MaterialTheme.
 */
package io.lorvorio.helper.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.ViewModelProvider

/** Launcher activity: hosts the guided setup screen. */
class HelperMainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val model = ViewModelProvider(this)[HelperViewModel::class.java]
        setContent { MaterialTheme { HelperGuidedScreen(model, this) } }
    }
}
