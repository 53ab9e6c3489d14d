/*
 * Shows a dialog holding a five-column grid of colour swatches, one View per entry of COLORS, each
 * with a GradientDrawable fill and a dark grey border. Tapping a swatch passes its colour to the
 * listener and then dismisses the dialog. The swatch equal to initialColor gets a thicker border
 * so the current choice stands out.
 */
package com.sylenia.tripod.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

/**
 * A plain dialog of colour swatches. Tapping one reports it and closes the dialog; the initial
 * colour's swatch is framed.
 */
public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * Ten entries, so the five-column grid lays them out in two rows; list order is grid order.
     */
    private static final int[] COLORS = {Color.RED, 0xFFFF8800, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.WHITE, Color.GRAY, Color.BLACK};

    public ColorPickerDialog(Context context, final OnColorChangedListener listener, int initialColor) {
        super(context);
        setTitle("Pick a colour");
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(5);
        float density = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels with the screen density, so on an xhdpi screen (density 2) each
        // swatch is 96 px square with an 8 px margin on every side.
        int size = (int) (48 * density), gap = (int) (4 * density);
        for (final int color : COLORS) {
            GradientDrawable swatch = new GradientDrawable();
            swatch.setColor(color);
            // The border is 4 dp for the swatch whose value equals initialColor exactly and 1 dp
            // for the rest, so an initial colour absent from COLORS frames no swatch.
            swatch.setStroke((int) ((color == initialColor ? 4 : 1) * density), Color.DKGRAY);
            View view = new View(context);
            view.setBackground(swatch);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is called before dismiss, so it sees the pick while the dialog
                    // is still attached.
                    listener.colorChanged(color);
                    dismiss();
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = params.height = size;
            params.setMargins(gap, gap, gap, gap);
            grid.addView(view, params);
        }
        setContentView(grid);
    }
}
