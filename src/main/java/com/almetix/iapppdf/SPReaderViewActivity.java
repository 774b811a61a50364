/*
 * Records the opened Uri as recent, titles the window with its last path segment and opens its
 * file path in a new IAppPDFView. Back is offered to the view first, and the document is closed
 * when the activity is destroyed.
 */
package com.almetix.iapppdf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;

/**
 * 文件浏览中选中的文档（Intent ACTION_VIEW，data为文件Uri）在IAppPDFView中显示；
 * 授权码取自Intent的"copyRight"，没有时只读
 */
public class SPReaderViewActivity extends Activity
{
	private IAppPDFView pdfView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The intent must carry data, because its Uri is used right away.
		Uri uri = getIntent().getData();
		new SPViewerPreferences(this).addRecent(uri);
		setTitle(uri.getLastPathSegment());

		pdfView = new IAppPDFView(this);
		pdfView.setCopyRight(getIntent().getStringExtra("copyRight"));
		setContentView(pdfView);
		pdfView.openDocument(uri.getPath());
	}

	@Override
	public void onBackPressed()
	{
		if (!pdfView.onBackPressed())
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy()
	{
		pdfView.closeDocument();
		super.onDestroy();
	}
}
