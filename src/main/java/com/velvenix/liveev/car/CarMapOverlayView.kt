/*
 * Paints the car map's overlays from the last state handed to update, which stores the model,
 * visible area, density and direction and asks for a redraw. Each draw paints the speed bubble,
 * then the camera banner, then the road pill, each only when the model carries it, so a later part
 * covers an earlier one where they overlap. The three Paint objects are shared by all parts, so
 * each routine sets every colour, size and stroke it needs before it draws.
 */
package com.velvenix.liveev.car

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.view.View

/**
 * Draws the map overlays over the car map: the speed bubble with its limit sign, the camera
 * banner and the road pill. Where each goes comes from CarOverlayLayout, CarCameraBannerLayout
 * and CarRoadPillLayout; this view only paints.
 */
class CarMapOverlayView(context: Context) : View(context) {
    private var model: CarOverlayModel = CarOverlayModel.HIDDEN
    private var area: CarRect? = null
    private var density = 1f
    private var rtl = false

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    fun update(model: CarOverlayModel, area: CarRect?, density: Float, rtl: Boolean) {
        this.model = model
        this.area = area
        // A zero, negative or NaN density falls back to 1 so dp sizes never collapse or flip; 0f
        // becomes 1f, while 2.5f is kept.
        this.density = if (density > 0f) density else 1f
        this.rtl = rtl
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        model.speed?.let { drawSpeed(canvas, it) }
        model.cameraBanner?.let { drawBanner(canvas, it) }
        model.roadName?.let { drawRoadPill(canvas, it) }
    }

    private fun drawSpeed(canvas: Canvas, speed: CarSpeedModel) {
        // With no bubble placement the whole speed part is skipped, sign included.
        val bubble = CarOverlayLayout.bubble(area, density, rtl) ?: return
        fill.color = Color.WHITE
        canvas.drawOval(RectF(bubble.left, bubble.top, bubble.right, bubble.bottom), fill)
        // The digits shrink to fit beside the sign, but not below VALUE_MIN_SCALE.
        val maxWidth = (CarOverlayLayout.valueWidth() * density).toFloat()
        text.color = if (speed.over) Color.rgb(0xD3, 0x2F, 0x2F) else Color.BLACK
        text.textSize = bubble.height * 0.45f
        // Example: a 100 px bubble gives 45 px digits; if they measure 120 px against a 90 px
        // maxWidth, the size is scaled by 0.75, or by VALUE_MIN_SCALE when that is larger, in
        // which case the digits stay wider than maxWidth.
        val measured = text.measureText(speed.valueText)
        if (measured > maxWidth) {
            text.textSize *= maxOf(CarOverlayLayout.VALUE_MIN_SCALE.toFloat(), maxWidth / measured)
        }
        drawCentered(canvas, speed.valueText, bubble.centerX, bubble.top + bubble.height / 2f)
        // Without a known limit only the digits are drawn.
        val limit = speed.limitKph ?: return
        val sign = CarOverlayLayout.sign(bubble, density, rtl)
        val keyline = (CarOverlayLayout.SIGN_KEYLINE_DP * density).toFloat()
        val disc = RectF(sign.left, sign.top, sign.right, sign.bottom)
        fill.color = Color.WHITE
        canvas.drawOval(disc, fill)
        stroke.color = Color.rgb(0xD3, 0x2F, 0x2F)
        stroke.strokeWidth = keyline * 2f
        // The ring's stroke is two keylines wide and its path sits two keylines inside the disc; a
        // stroke straddles its path, so the ring's outer edge lies one keyline inside the white
        // disc.
        disc.inset(keyline * 2f, keyline * 2f)
        canvas.drawOval(disc, stroke)
        text.color = Color.BLACK
        text.textSize = sign.height * 0.4f
        drawCentered(canvas, limit.toString(), sign.centerX, sign.top + sign.height / 2f)
    }

    private fun drawBanner(canvas: Canvas, banner: CarCameraBannerModel) {
        val frame = CarCameraBannerLayout.frame(area, density) ?: return
        val info = banner.info
        // The banner's direction comes from its own info.rtl, not from this view's rtl field.
        val metrics = CarCameraBannerLayout.metrics(frame, density, info.limitText != null, false, info.rtl)
        val corner = CarCameraBannerLayout.cornerPx(frame, density)
        val box = RectF(frame.left, frame.top, frame.right, frame.bottom)
        fill.color = if (banner.dark) Color.rgb(0x21, 0x21, 0x21) else Color.WHITE
        canvas.drawRoundRect(box, corner, corner, fill)
        stroke.color = Color.rgb(0xD3, 0x2F, 0x2F)
        stroke.strokeWidth = (CarCameraBannerLayout.BORDER_DP * density).toFloat()
        canvas.drawRoundRect(box, corner, corner, stroke)
        text.color = if (banner.dark) Color.WHITE else Color.BLACK
        // The layout decides whether the title and the limit are shown; the count is drawn in
        // every case.
        if (metrics.showsTitle) {
            text.textSize = metrics.titleTextPx
            drawFitted(canvas, info.title, metrics.titleFrame)
        }
        if (metrics.showsLimit) {
            text.textSize = metrics.limitTextPx
            drawFitted(canvas, info.limitText.orEmpty(), metrics.limitFrame)
        }
        text.textSize = metrics.countTextPx
        drawFitted(canvas, info.countText, metrics.countFrame)
    }

    private fun drawRoadPill(canvas: Canvas, roadName: String) {
        // This size is set first so the pill layout gets the name's width and line height at
        // TEXT_SP; the size actually drawn is placement.textPx, set further down.
        text.textSize = (CarRoadPillLayout.TEXT_SP * density).toFloat()
        val placement = CarRoadPillLayout.place(
            area,
            density,
            text.measureText(roadName),
            text.fontSpacing,
            model.arrowBottomInsetDp,
            model.roadArrowCenterPx,
            bubbleShown = model.speed != null,
            rtl = rtl,
        ) ?: return
        val frame = placement.frame
        val corner = (CarRoadPillLayout.CORNER_DP * density).toFloat()
        fill.color = Color.rgb(0x1E, 0x88, 0xE5)
        // The shadow is cleared right after the pill so the shared fill paint casts no shadow in
        // later parts or frames.
        fill.setShadowLayer((CarRoadPillLayout.SHADOW_RADIUS_DP * density).toFloat(), 0f, 0f, Color.argb(0x60, 0, 0, 0))
        canvas.drawRoundRect(RectF(frame.left, frame.top, frame.right, frame.bottom), corner, corner, fill)
        fill.clearShadowLayer()
        text.color = Color.WHITE
        text.textSize = placement.textPx
        // Only the ELLIPSIS regime cuts the name, to textBoxPx; any other regime draws it whole at
        // textPx.
        val shown = if (placement.regime == CarRoadPillLayout.Regime.ELLIPSIS) {
            TextUtils.ellipsize(roadName, text, placement.textBoxPx, TextUtils.TruncateAt.END).toString()
        } else {
            roadName
        }
        drawCentered(canvas, shown, frame.centerX, frame.top + frame.height / 2f)
    }

    /** Draws [value] in [frame], cut with an ellipsis when it is wider. */
    private fun drawFitted(canvas: Canvas, value: String, frame: CarRectF) {
        // A frame with no width or height draws nothing.
        if (frame.width <= 0f || frame.height <= 0f) return
        val shown = TextUtils.ellipsize(value, text, frame.width, TextUtils.TruncateAt.END).toString()
        drawCentered(canvas, shown, frame.centerX, frame.top + frame.height / 2f)
    }

    private fun drawCentered(canvas: Canvas, value: String, x: Float, centerY: Float) {
        val metrics = text.fontMetrics
        // The ascent is negative, so this baseline centres the glyph box on centerY: with ascent
        // -30 and descent 8 the baseline is centerY + 11, which puts the glyph top 19 px above
        // centerY and its bottom 19 px below.
        canvas.drawText(value, x, centerY - (metrics.ascent + metrics.descent) / 2f, text)
    }
}
