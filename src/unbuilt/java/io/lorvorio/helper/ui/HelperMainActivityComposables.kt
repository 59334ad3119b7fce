/*
 * Renders the small composable lambda bodies of the helper main screen from one Function3, with
 * cases 0 to 13 each drawing their own content and every other classId value falling through to
 * the copy-icon body. Each body takes the composer from o1 and an Int of bits from o2, then passes
 * bits of that Int to composer.shouldExecute. When that returns true the body emits text, icons
 * and spacers; otherwise it calls skipToGroupEnd and emits nothing. Three bodies draw rounded
 * icons from path data the first time they run, then read the stored vector back from its MathKt
 * field. Every label is read through RectKt.stringResource with the composer, except the fixed
 * brand text in case 6.
 */
package io.lorvorio.helper.ui

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.foundation.contextmenu.ContextMenuSpec
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.RectKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.text.font.FontWeight

import io.lorvorio.helper.R

import java.util.ArrayList

import kotlin.jvm.functions.Function3
import kotlin.math.MathKt

// Composable lambda bodies for the helper main screen; classId selects which one runs.
// Icon vectors are built once and cached in MathKt.
class HelperMainActivityComposables(val classId: Byte) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * Every branch returns Unit. In case 1, o must be a ContextMenuColors. In cases 2 to 13 and
     * the fallback it must be a RowScope, and case 0 never reads it. Passing any other type in o,
     * o1 or o2 makes the cast throw ClassCastException before anything is drawn.
     */
    override fun invoke(o: Any?, o1: Any?, o2: Any?) = when (classId.toInt()) {
        0 -> {
            val composer = o1 as GapComposer
            val i = o2 as Int
            // shouldExecute receives the low bit of i and whether i masked with 17 differs from
            // 16. For example, i = 16 gives (0, false), while i = 0 or i = 17 makes the second
            // argument true. The other bodies use this same test with the same numbers.
            if (composer.shouldExecute(i and 1, i and 17 != 16)) {
                TextKt.Text_Nvy7gAk(RectKt.stringResource(R.string.helper_pair_manual_show, composer), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 262142)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        1 -> {
            val colors = o as ContextMenuColors
            val composer = o1 as GapComposer
            var i = o2 as Int
            // Bits for colors are added only when neither the 2 bit nor the 4 bit is set: 4 if
            // composer.changed(colors) reports a change, else 2. For example, i = 16 with
            // unchanged colors becomes 18, and 18 and 19 is 18, so the second shouldExecute
            // argument is false. With changed colors i becomes 20 and that argument is true.
            if (i and 6 == 0) {
                i = i or if (composer.changed(colors)) 4 else 2
            }
            if (composer.shouldExecute(i and 1, i and 19 != 18)) {
                // Draws a full-width divider of height DividerHeight filled with colors.iconColor
                // in a rectangle shape. Padding comes first in the chain, so the
                // DividerVerticalPadding above and below stays outside the filled area. Moving
                // background before padding would fill the padding too.
                BoxKt.Box(ImageKt.background_bw27NRU(SizeKt.height_3ABfNKs(SpacerKt.`padding_VpY3zN4$default`(Modifier, 0f, ContextMenuSpec.DividerVerticalPadding, 1).then(SizeKt.FillWholeMaxWidth), ContextMenuSpec.DividerHeight), colors.iconColor, ColorKt.RectangleShape), composer, 0)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        2 -> {
            val scope = o as RowScope
            val composer = o1 as GapComposer
            val i = o2 as Int
            if (composer.shouldExecute(i and 1, i and 17 != 16)) {
                // A null field means the icon has not been built yet. Only then is the path below
                // assembled; later calls skip straight to drawing.
                var vector = MathKt._refresh
                if (vector == null) {
                    // Uses a 24 by 24 size and viewport, so the path coordinates below are in
                    // 24-unit space regardless of the drawn size.
                    val builder = ImageVector.Builder("Rounded.Refresh", 24f, 24f, 24f, 24f, 0L, 0, false, 96)
                    val color = SolidColor(Color.Black)
                    val result = DrawResult(26.toByte())
                    // Forms one closed subpath. Each relative call measures from the previous end
                    // point. For example, after moveTo(17.65, 6.35) the first curveToRelative ends
                    // at (17.65 - 6.48, 6.35 - 2.31) = (11.17, 4.04).
                    result.moveTo(17.65f, 6.35f)
                    result.curveToRelative(-1.63f, -1.63f, -3.94f, -2.57f, -6.48f, -2.31f)
                    result.curveToRelative(-3.67f, 0.37f, -6.69f, 3.35f, -7.1f, 7.02f)
                    result.curveTo(3.52f, 15.91f, 7.27f, 20f, 12f, 20f)
                    result.curveToRelative(3.19f, 0f, 5.93f, -1.87f, 7.21f, -4.56f)
                    result.curveToRelative(0.32f, -0.67f, -0.16f, -1.44f, -0.9f, -1.44f)
                    result.curveToRelative(-0.37f, 0f, -0.72f, 0.2f, -0.88f, 0.53f)
                    result.curveToRelative(-1.13f, 2.43f, -3.84f, 3.97f, -6.8f, 3.31f)
                    result.curveToRelative(-2.22f, -0.49f, -4.01f, -2.3f, -4.48f, -4.52f)
                    result.curveTo(5.31f, 9.44f, 8.26f, 6f, 12f, 6f)
                    result.curveToRelative(1.66f, 0f, 3.14f, 0.69f, 4.22f, 1.78f)
                    result.lineToRelative(-1.51f, 1.51f)
                    result.curveToRelative(-0.63f, 0.63f, -0.19f, 1.71f, 0.7f, 1.71f)
                    result.horizontalLineTo(19f)
                    result.curveToRelative(0.55f, 0f, 1f, -0.45f, 1f, -1f)
                    result.verticalLineTo(6.41f)
                    result.curveToRelative(0f, -0.89f, -1.08f, -1.34f, -1.71f, -0.71f)
                    result.lineToRelative(-0.64f, 0.65f)
                    result.close()
                    // Hands the accumulated node list to the builder with a solid black fill. The
                    // path nodes must all be in place before this call.
                    ImageVector.Builder.`addPath_oIyEayM$default`(builder, result.block as ArrayList<Any?>, color)
                    vector = builder.build()
                    // Stored only after build finishes, so the field is either null or a complete
                    // vector.
                    MathKt._refresh = vector
                }
                // The 16-unit icon sits before a 4-unit spacer and the label. The null content
                // description marks it as decorative.
                IconKt.Icon_ww6aTOc_2(vector, null, SizeKt.size_3ABfNKs(Modifier, 16f), 0L, composer, 432, 8)
                SpacerKt.Spacer(composer, SizeKt.width_3ABfNKs(4f))
                TextKt.Text_Nvy7gAk(RectKt.stringResource(R.string.helper_computer_new_link, composer), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 262142)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        3 -> {
            val scope = o as RowScope
            val composer = o1 as GapComposer
            val i = o2 as Int
            if (composer.shouldExecute(i and 1, i and 17 != 16)) {
                TextKt.Text_Nvy7gAk(RectKt.stringResource(R.string.helper_pair_again, composer), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 262142)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        4 -> {
            val scope = o as RowScope
            val composer = o1 as GapComposer
            val i = o2 as Int
            if (composer.shouldExecute(i and 1, i and 17 != 16)) {
                TextKt.Text_Nvy7gAk(RectKt.stringResource(R.string.helper_guide_back, composer), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 262142)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        5 -> {
            val scope = o as RowScope
            val composer = o1 as GapComposer
            val i = o2 as Int
            if (composer.shouldExecute(i and 1, i and 17 != 16)) {
                // Takes its color and text style from the current MaterialTheme through the
                // composer, so it follows whatever scheme and typography are in effect.
                TextKt.Text_Nvy7gAk(RectKt.stringResource(R.string.helper_computer_btn, composer), null, (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).onSurfaceVariant, 0L, null, 0L, null, 0L, 0, false, 0, 0, (composer.consume(TypographyKt.LocalTypography) as Typography).labelLarge, composer, 0, 131066)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        6 -> {
            val scope = o as RowScope
            val composer = o1 as GapComposer
            val i = o2 as Int
            if (composer.shouldExecute(i and 1, i and 17 != 16)) {
                // A 20-unit logo is followed by an 8-unit gap and a semi-bold label. The label is
                // a literal rather than a string resource, so it does not change with locale.
                ImageKt.Image(RectKt.painterResource(R.drawable.ic_humnod_logo, composer), SizeKt.size_3ABfNKs(Modifier, 20f), null, null, 0f, composer, 440, 120)
                SpacerKt.Spacer(composer, SizeKt.width_3ABfNKs(8f))
                TextKt.Text_Nvy7gAk("Fernwick", null, 0L, 0L, FontWeight.SemiBold, 0L, null, 0L, 0, false, 0, 0, null, composer, 1572870, 262078)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        7 -> {
            val scope = o as RowScope
            val composer = o1 as GapComposer
            val i = o2 as Int
            if (composer.shouldExecute(i and 1, i and 17 != 16)) {
                TextKt.Text_Nvy7gAk(RectKt.stringResource(R.string.helper_privacy_policy, composer), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 262142)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        8 -> {
            val scope = o as RowScope
            val composer = o1 as GapComposer
            val i = o2 as Int
            if (composer.shouldExecute(i and 1, i and 17 != 16)) {
                TextKt.Text_Nvy7gAk(RectKt.stringResource(R.string.helper_terms_conditions, composer), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 262142)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        9 -> {
            val scope = o as RowScope
            val composer = o1 as GapComposer
            val i = o2 as Int
            if (composer.shouldExecute(i and 1, i and 17 != 16)) {
                TextKt.Text_Nvy7gAk(RectKt.stringResource(R.string.helper_show_example, composer), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 262142)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        10 -> {
            // Shows the same back label as case 4.
            val scope = o as RowScope
            val composer = o1 as GapComposer
            val i = o2 as Int
            if (composer.shouldExecute(i and 1, i and 17 != 16)) {
                TextKt.Text_Nvy7gAk(RectKt.stringResource(R.string.helper_guide_back, composer), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 262142)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        11 -> {
            val scope = o as RowScope
            val composer = o1 as GapComposer
            val i = o2 as Int
            if (composer.shouldExecute(i and 1, i and 17 != 16)) {
                // Semi-bold label followed by a 6-unit gap and an 18-unit forward arrow built and
                // stored the same way as the refresh icon.
                TextKt.Text_Nvy7gAk(RectKt.stringResource(R.string.helper_open_lorvorio, composer), null, 0L, 0L, FontWeight.SemiBold, 0L, null, 0L, 0, false, 0, 0, null, composer, 1572864, 262078)
                SpacerKt.Spacer(composer, SizeKt.width_3ABfNKs(6f))
                var vector = MathKt._arrowForward
                if (vector == null) {
                    // Passes true in the position where the refresh and copy builders pass false.
                    val builder = ImageVector.Builder("AutoMirrored.Rounded.ArrowForward", 24f, 24f, 24f, 24f, 0L, 0, true, 96)
                    val color = SolidColor(Color.Black)
                    val result = DrawResult(26.toByte())
                    val block = result.block as ArrayList<Any?>
                    result.moveTo(5f, 13f)
                    result.horizontalLineToRelative(11.17f)
                    result.lineToRelative(-4.88f, 4.88f)
                    result.curveToRelative(-0.39f, 0.39f, -0.39f, 1.03f, 0f, 1.42f)
                    result.curveToRelative(0.39f, 0.39f, 1.02f, 0.39f, 1.41f, 0f)
                    result.lineToRelative(6.59f, -6.59f)
                    result.curveToRelative(0.39f, -0.39f, 0.39f, -1.02f, 0f, -1.41f)
                    result.lineToRelative(-6.58f, -6.6f)
                    result.curveToRelative(-0.39f, -0.39f, -1.02f, -0.39f, -1.41f, 0f)
                    result.curveToRelative(-0.39f, 0.39f, -0.39f, 1.02f, 0f, 1.41f)
                    result.lineTo(16.17f, 11f)
                    result.horizontalLineTo(5f)
                    result.curveToRelative(-0.55f, 0f, -1f, 0.45f, -1f, 1f)
                    // This node goes straight into block between the result calls. Since the path
                    // is drawn in list order, it must stay exactly here, after the preceding curve
                    // and before close.
                    block.add(PathNode.RelativeReflectiveCurveTo(0.45f, 1f, 1f, 1f))
                    result.close()
                    ImageVector.Builder.`addPath_oIyEayM$default`(builder, block, color)
                    vector = builder.build()
                    MathKt._arrowForward = vector
                }
                IconKt.Icon_ww6aTOc_2(vector, null, SizeKt.size_3ABfNKs(Modifier, 18f), 0L, composer, 432, 8)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        12 -> {
            val scope = o as RowScope
            val composer = o1 as GapComposer
            val i = o2 as Int
            if (composer.shouldExecute(i and 1, i and 17 != 16)) {
                // Only the text color is set, to onSurface from the current color scheme.
                TextKt.Text_Nvy7gAk(RectKt.stringResource(R.string.helper_pause_cta, composer), null, (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).onSurface, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 262138)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        13 -> {
            val scope = o as RowScope
            val composer = o1 as GapComposer
            val i = o2 as Int
            if (composer.shouldExecute(i and 1, i and 17 != 16)) {
                TextKt.Text_Nvy7gAk(RectKt.stringResource(R.string.helper_close, composer), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 262142)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        else -> {
            // Runs for classId 14 and for any other value outside 0 to 13, including negative
            // bytes.
            val scope = o as RowScope
            val composer = o1 as GapComposer
            val i = o2 as Int
            if (composer.shouldExecute(i and 1, i and 17 != 16)) {
                var vector = MathKt._contentCopy
                if (vector == null) {
                    val builder = ImageVector.Builder("Rounded.ContentCopy", 24f, 24f, 24f, 24f, 0L, 0, false, 96)
                    val color = SolidColor(Color.Black)
                    val result = DrawResult(26.toByte())
                    val block = result.block as ArrayList<Any?>
                    result.moveTo(15f, 20f)
                    result.horizontalLineTo(5f)
                    result.verticalLineTo(7f)
                    result.curveToRelative(0f, -0.55f, -0.45f, -1f, -1f, -1f)
                    result.horizontalLineToRelative(0f)
                    result.curveTo(3.45f, 6f, 3f, 6.45f, 3f, 7f)
                    // As in the arrow icon, vertical nodes are added directly to block between
                    // result calls, so moving any of these lines would reorder the outline. The
                    // icon is made of three closed subpaths, each started by its own moveTo.
                    block.add(PathNode.RelativeVerticalTo(13f))
                    result.curveToRelative(0f, 1.1f, 0.9f, 2f, 2f, 2f)
                    result.horizontalLineToRelative(10f)
                    result.curveToRelative(0.55f, 0f, 1f, -0.45f, 1f, -1f)
                    block.add(PathNode.RelativeVerticalTo(0f))
                    result.curveTo(16f, 20.45f, 15.55f, 20f, 15f, 20f)
                    result.close()
                    result.moveTo(20f, 16f)
                    result.verticalLineTo(4f)
                    result.curveToRelative(0f, -1.1f, -0.9f, -2f, -2f, -2f)
                    result.horizontalLineTo(9f)
                    result.curveTo(7.9f, 2f, 7f, 2.9f, 7f, 4f)
                    block.add(PathNode.RelativeVerticalTo(12f))
                    result.curveToRelative(0f, 1.1f, 0.9f, 2f, 2f, 2f)
                    result.horizontalLineToRelative(9f)
                    result.curveTo(19.1f, 18f, 20f, 17.1f, 20f, 16f)
                    result.close()
                    result.moveTo(18f, 16f)
                    result.horizontalLineTo(9f)
                    result.verticalLineTo(4f)
                    result.horizontalLineToRelative(9f)
                    result.verticalLineTo(16f)
                    result.close()
                    ImageVector.Builder.`addPath_oIyEayM$default`(builder, block, color)
                    vector = builder.build()
                    MathKt._contentCopy = vector
                }
                // The 16-unit copy icon is followed by a 6-unit gap and the copy label.
                IconKt.Icon_ww6aTOc_2(vector, null, SizeKt.size_3ABfNKs(Modifier, 16f), 0L, composer, 432, 8)
                SpacerKt.Spacer(composer, SizeKt.width_3ABfNKs(6f))
                TextKt.Text_Nvy7gAk(RectKt.stringResource(R.string.helper_computer_copy, composer), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 262142)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
    }
}
