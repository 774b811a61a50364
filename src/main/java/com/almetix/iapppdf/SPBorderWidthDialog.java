/*
 * Builds, but does not show, an AlertDialog holding a message label above a styled seek bar for
 * picking a value from 0 to max. The constructor lays out both views in a RelativeLayout and
 * prepares the builder. Callers take the builder from getDialog to add buttons and show it, and
 * read the chosen value through getSeekBar and getTextView. The dialog title comes from
 * SPStringConstant.SWITCH_FONT.
 */
package com.almetix.iapppdf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;

public class SPBorderWidthDialog
{
    private Context context;
    private AlertDialog.Builder builder;
    private TextView textView;
    private SeekBar seekBar;
    private int max;
    private int progress;
    private String message;

    public SPBorderWidthDialog(Context context, int max, int progress,
            String msg, String title)
    {
        this.context = context;
        this.max = max;
        this.progress = progress;
        this.message = msg;
        // The views are created here, so the getters return non-null values as soon as the
        // constructor finishes.
        this.buildDialog();
    }

    private void buildDialog()
    {
        RelativeLayout rl = new RelativeLayout(context);
        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rl.setBackgroundColor(Color.parseColor("#AAAAAA"));

        textView = new TextView(context);

        // The label needs an id so that the seek bar can be placed under it with a BELOW rule.
        int showSeekViewID = SPLayoutUtil.generateViewId();

        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textViewParams.topMargin = SPLayoutUtil.dip2px(context, 20);
        textView.setLayoutParams(textViewParams);
        textView.setId(showSeekViewID);

        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setText(this.message);

        seekBar = new SeekBar(context);
        RelativeLayout.LayoutParams seekbarParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        seekbarParams.addRule(RelativeLayout.BELOW, showSeekViewID);
        seekbarParams.leftMargin = SPLayoutUtil.dip2px(context, 20);
        seekbarParams.rightMargin = SPLayoutUtil.dip2px(context, 20);
        int seekBarID = SPLayoutUtil.generateViewId();
        seekBar.setId(seekBarID);
        seekBar.setLayoutParams(seekbarParams);

        // setMax comes before setProgress so that a progress above the default maximum of 100 is
        // kept. With max 200 and progress 150, reversing the two calls would clamp the progress to
        // 100.
        seekBar.setMax(this.max);
        seekBar.setProgress(this.progress);
        seekBar.setProgressDrawable(SPLayoutUtil.getSeekBarProgress(context));
        seekBar.setThumb(SPLayoutUtil.getSeekBarThumb(context));

        rl.addView(textView);
        rl.addView(seekBar);

        // The builder is kept rather than a built dialog, so the caller can still add buttons
        // before creating and showing it.
        this.builder = new AlertDialog.Builder(context);
        this.builder.setTitle(SPStringConstant.SWITCH_FONT);
        this.builder.setView(rl);
    }

    public AlertDialog.Builder getDialog()
    {
        return this.builder;
    }

    public SeekBar getSeekBar()
    {
        return this.seekBar;
    }

    public TextView getTextView()
    {
        return this.textView;
    }
}
