package com.example.lernappk.mess

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ZoomPanGestureHandler(
    private val zoom: MutableState<Float>,
    private val pan: MutableState<Offset>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { centroid, panChange, zoomChange, _ ->
            val baseSize = size.width
            val baseScale = baseSize / MESS_VW
            // Zoom is clamped to the range 1 to 4, so pinching never shrinks the view below the
            // base fit.
            val newZoom = (zoom.value * zoomChange).coerceIn(1f, 4f)
            val totalScale = baseScale * zoom.value

            // Keep the point under the gesture centroid fixed while zooming
            // At base zoom, pan snaps back to zero. Otherwise it is rescaled so the point under
            // the centroid stays put, plus the finger drag.
            pan.value = if (newZoom <= 1.001f) Offset.Zero else
                centroid - (centroid - pan.value) / totalScale * (baseScale * newZoom) + panChange

            zoom.value = newZoom
        }
    }
}
