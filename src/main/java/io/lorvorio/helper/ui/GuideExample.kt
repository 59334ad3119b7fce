package io.lorvorio.helper.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** One step in the illustrated guide: instruction text and an optional screenshot. */
data class GuideExample(@param:StringRes val instruction: Int, @param:DrawableRes val screenshot: Int?)
