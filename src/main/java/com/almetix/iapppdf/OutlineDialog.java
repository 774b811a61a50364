/*
 * Shows a document's outline entries as a full-screen list inside a dialog with a custom title
 * bar, and moves the viewer to the entry the user taps. The constructor only stores the context,
 * viewer and entry list. onCreate builds the list, the title bar and its close button, and hands
 * the entries to an OutlineAdapter. onItemClick dismisses the dialog, then sends custom-tag
 * entries to gotoCustomtagItem and every other entry to gotoOutlineItem on the shared viewer.
 */
package com.almetix.iapppdf;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;

import java.util.List;

public class OutlineDialog extends Dialog implements OnItemClickListener
{
    final Context context;
    final IAppPDFView pdfView;
    final List<OutlineLink> outlineLinks;
    
    public OutlineDialog(final Context context, final IAppPDFView pdfView, final List<OutlineLink> outline)
    {
        super(context);
        this.context = context;
        this.pdfView = pdfView;
        this.outlineLinks = outline;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // requestWindowFeature has to run before setContentView, and setFeatureInt below has to
        // run after it, or the custom title cannot be installed.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        final ListView listView = new ListView(getContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.setContentView(listView);
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.iapppdf_bookmarks_title);
        
        // The close button and title text are inside the custom title layout, so these lookups
        // only find them after setFeatureInt has installed it.
        Button btn_outline_close = (Button)findViewById(R.id.btn_outline_close);
        btn_outline_close.setOnClickListener(new View.OnClickListener(){
            
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        
        TextView tv_outline_title = (TextView)findViewById(R.id.tv_outline_title);
        tv_outline_title.setText("标题");
        
        OutlineAdapter adapter = new OutlineAdapter(context, pdfView, outlineLinks);
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(this);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        dismiss();
        // The entry is read back through the list's own adapter by position rather than from
        // outlineLinks directly.
        OutlineLink outlineLink = (OutlineLink) ((Adapter) parent.getAdapter()).getItem(position);
        
        // Entries built from a PDF bookmark, an OFD outline or a bare page number all take the
        // else branch; the bare-page kind has a null type.
        if(outlineLink.getObjectType() == OutlineLink.ObjectType.OFDCUSTOMTAG)
        {
            pdfView.gotoCustomtagItem(outlineLink);
        }
        else
        {
            pdfView.gotoOutlineItem(outlineLink); 
        }
    }
    
}
