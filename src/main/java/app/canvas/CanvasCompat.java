/*
 * Forwards a bounded layer save with an alpha value to the given Canvas and returns the save count
 * that Canvas gives back.
 */
package app.canvas;

import android.graphics.Canvas;

public abstract class CanvasCompat {
	public static int saveLayerAlpha(Canvas canvas, float left, float top, float right, float bottom, int alpha) {
		return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
	}
}
