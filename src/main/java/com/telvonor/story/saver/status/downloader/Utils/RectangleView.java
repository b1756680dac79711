/*
 * Lays out its children in a frame whose height is set from its width rather than from the height
 * the parent asks for.
 */
package com.telvonor.story.saver.status.downloader.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RectangleView extends FrameLayout {


    /**
     * sets the height to 1.4 times the measured width
     */

    public RectangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The cast truncates: a width of 201 gives 281.4, which becomes 281.
        int height = (int) (width * 1.4f);

        // The height is forced with EXACTLY, so it overrides whatever height spec the parent
        // passed.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
