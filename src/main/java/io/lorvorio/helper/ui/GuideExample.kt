package io.lorvorio.helper.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** One step in the illustrated guide: caption text and an optional screenshot. */
data class GuideExample(@param:StringRes val captionRes: Int, @param:DrawableRes val imageRes: Int?)

/** Which example sheet is open; each kind has its own pages and call to action. */
enum class GuideExampleKind { STEP1, WIFI, WIRELESS, PAIR }
