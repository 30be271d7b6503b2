/*
 * Replaces the seek bar's thumb with the slider drawable, scaled onto a square bitmap whose side
 * comes from the x48 dimension. Only the two-argument constructor, the one the system uses when
 * inflating from a layout, does this; the one-argument constructor keeps the default thumb.
 */
package com.jalroto.hx.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.jalroto.hx.R;

public class FlexibleThumbSeekbar extends SeekBar {

    public FlexibleThumbSeekbar(Context context) {
        super(context);
    }

    public FlexibleThumbSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.slider);
        int size = (int) getResources().getDimension(R.dimen.x48);

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // The source rectangle covers the whole decoded bitmap and the destination covers the
        // whole square, so drawBitmap stretches the image to size by size whatever its own aspect
        // ratio.
        Rect srcRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        Rect desRect = new Rect(0, 0, output.getWidth(), output.getHeight());

        canvas.drawBitmap(mBitmap, srcRect, desRect, null);

        setThumb(new BitmapDrawable(getResources(), output));

    }
}
