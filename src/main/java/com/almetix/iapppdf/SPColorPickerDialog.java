/*
 * A dialog shows ten fixed colours as tappable squares, five to a row. Tapping one reports that
 * colour to the listener and closes the dialog. The listener must not be null, because a tap calls
 * it without a check.
 */
package com.almetix.iapppdf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;

public class SPColorPickerDialog extends Dialog
{
    public interface OnColorChangedListener
    {
        void colorChanged(int color);
    }

    /**
     * An initial colour missing from this list leaves every cell the same size.
     */
    private static final int[] COLORS = new int[] { Color.BLACK, Color.RED,
            Color.rgb(255, 128, 0), Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.GRAY, Color.WHITE };

    private final int initialColor;
    private final OnColorChangedListener listener;

    public SPColorPickerDialog(Context context, int initialColor,
            OnColorChangedListener listener)
    {
        super(context);
        this.initialColor = initialColor;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(SPStringConstant.COLOR);
        Context context = getContext();
        int size = SPLayoutUtil.dip2px(context, 40);
        int margin = SPLayoutUtil.dip2px(context, 4);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < COLORS.length; i++)
        {
            // Starts a new row at indices 0 and 5, which gives two rows of five for the ten
            // colours.
            if (i % 5 == 0)
            {
                row = new LinearLayout(context);
                layout.addView(row);
            }
            // Held in a final local so that each click listener captures its own cell's colour.
            final int color = COLORS[i];
            View cell = new View(context);
            cell.setBackgroundColor(color);
            // The current colour is shown a little smaller, so it stands out from the others.
            int cellMargin = color == initialColor ? margin * 2 : margin;
            // Size plus twice the margin stays constant so the rows line up. A normal cell is 40
            // dp with 4 dp margins, and the current one is 32 dp with 8 dp margins; both take 48
            // dp.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    size + 2 * (margin - cellMargin), size + 2 * (margin - cellMargin));
            params.setMargins(cellMargin, cellMargin, cellMargin, cellMargin);
            row.addView(cell, params);
            cell.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.colorChanged(color);
                    dismiss();
                }
            });
        }
        setContentView(layout);
    }
}
