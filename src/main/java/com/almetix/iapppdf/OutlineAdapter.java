/*
 * Adapts a caller-owned list of OutlineLink entries to a list view. The list reference is kept as
 * given rather than copied, and positions double as item ids.
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.almetix.iapppdf.util.SPLayoutUtil;

import java.util.List;

/**
 * 目录列表：每项显示标题，按层级缩进，当前页的项标为选中
 */
public class OutlineAdapter extends BaseAdapter
{
    private final Context context;
    private final IAppPDFView pdfView;
    private final List<OutlineLink> outlineLinks;

    public OutlineAdapter(Context context, IAppPDFView pdfView, List<OutlineLink> outlineLinks)
    {
        this.context = context;
        this.pdfView = pdfView;
        this.outlineLinks = outlineLinks;
    }

    @Override
    public int getCount()
    {
        return outlineLinks.size();
    }

    @Override
    public OutlineLink getItem(int position)
    {
        return outlineLinks.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Reuses a recycled row as a TextView, which holds because every row this adapter makes is
        // one.
        TextView textView = convertView != null ? (TextView) convertView : new TextView(context);
        OutlineLink outlineLink = outlineLinks.get(position);
        int padding = SPLayoutUtil.dip2px(context, 10);
        // The left padding grows by 10 dp per level: level 0 gets 10 dp and level 2 gets 30 dp,
        // while the other sides stay at 10 dp.
        textView.setPadding(padding * (outlineLink.level + 1), padding, padding, padding);
        textView.setText(outlineLink.title);
        // Entries that lead to the page now shown are marked.
        textView.setBackgroundDrawable(SPLayoutUtil.getFileItemSelector());
        // Compares with the view's current page when the row is bound, so the mark reflects the
        // page at the last rebind.
        textView.setSelected(outlineLink.targetPage == pdfView.getCurrentPageNo());
        return textView;
    }
}
