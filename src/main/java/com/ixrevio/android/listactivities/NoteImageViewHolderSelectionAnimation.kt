/*
 * Animates an image's four margins toward a target value, setting all four from the recomputed
 * left margin each frame.
 */
package com.ixrevio.android.listactivities

import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.FrameLayout

class NoteImageViewHolderSelectionAnimation(
    private val holder: NoteImagesFragment.NoteImageViewHolder,
    private val mNewMargins: Int
) :
    Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val params = holder.imageView.layoutParams as FrameLayout.LayoutParams
        // Each frame moves the current margin by the fraction interpolatedTime of the remaining
        // gap, e.g. 20 toward 4 at 0.5 gives 20 - 8 = 12.
        params.leftMargin =
            params.leftMargin - ((params.leftMargin - mNewMargins) * interpolatedTime).toInt()
        params.topMargin = params.leftMargin
        params.rightMargin = params.leftMargin
        params.bottomMargin = params.leftMargin
        holder.imageView.layoutParams = params
    }
}
