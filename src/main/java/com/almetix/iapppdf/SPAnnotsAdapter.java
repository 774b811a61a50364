/*
 * Supplies the action menu for a selected annotation. The constructor picks the action labels from
 * the annotation subtype, and getView draws each label as a fixed-width cell with white text.
 * Subtypes are compared against the long argument by SPAnnotSubtype ordinal, so callers must pass
 * ordinal values. Free text, text, sound and stamp annotations get only a delete action. Line,
 * square and circle annotations get border, color, tips and delete. Any other subtype gets no
 * items, which gives an empty list.
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;

import java.util.ArrayList;
import java.util.List;

public class SPAnnotsAdapter extends BaseAdapter
{
    private Context context;
    private long subtype;
    private SPAnnotation annotation;
    private final List<String> items = new ArrayList<String>();
    
    public SPAnnotsAdapter(Context context, long subtype)
    {
        this.context = context;
        this.subtype = subtype;
        
        // The order of the adds sets the menu order, and the positions used in getItem and getView
        // index straight into it.
        if (this.subtype == SPAnnotSubtype.SP_ANNOT_FREE_TEXT.ordinal()
                || subtype == SPAnnotSubtype.SP_ANNOT_TEXT.ordinal())
        {
            items.add(SPStringConstant.DELETE);
        }
        else if (this.subtype == SPAnnotSubtype.SP_ANNOT_LINE.ordinal()
                || subtype == SPAnnotSubtype.SP_ANNOT_SQUARE.ordinal()
                || subtype == SPAnnotSubtype.SP_ANNOT_CIRCLE.ordinal())
        {
            items.add(SPStringConstant.BORDER);
            items.add(SPStringConstant.COLOR);
            items.add(SPStringConstant.TIPS);
            items.add(SPStringConstant.DELETE);
        }
        else if (this.subtype == SPAnnotSubtype.SP_ANNOT_SOUND.ordinal()
                || this.subtype == SPAnnotSubtype.SP_ANNOT_STAMP.ordinal())
        {
            items.add(SPStringConstant.DELETE);
        }
    }
    
    @Override
    public int getCount()
    {
        return items.size();
    }
    
    @Override
    public String getItem(int position)
    {
        return items.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, since the labels never change after construction.
        return position;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView textView;
        if (convertView == null)
        {
            textView = new TextView(context);
            convertView = textView;
        } else
        {
            // A recycled view can be cast to TextView because this adapter only ever creates
            // TextViews.
            textView = (TextView) convertView;
        }
        
        // The width is fixed at 90 dp in pixels. Params, padding and background are reapplied on
        // every call, so recycled views match new ones.
        AbsListView.LayoutParams tvParams = new AbsListView.LayoutParams(
                new ViewGroup.LayoutParams(SPLayoutUtil.dip2px(context, 90),
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        int topbottompadding = SPLayoutUtil.dip2px(context, 5);
        int leftrightpadding = SPLayoutUtil.dip2px(context, 10);
        
        textView.setLayoutParams(tvParams);
        textView.setPadding(leftrightpadding, topbottompadding,
                leftrightpadding, topbottompadding);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        // setBackgroundDrawable is deprecated, which is why the warning is suppressed on this
        // method.
        textView.setBackgroundDrawable(SPLayoutUtil.getTextViewBG(context));
        textView.setTextColor(Color.WHITE);
        
        textView.setText(items.get(position));
        
        return convertView;
    }
}
