/*
 * Activity that lists PDF and OFD files in two tabs: recently opened documents and a local
 * directory browser. onCreate loads the layout by resource name through SPResource, builds both
 * list views and attaches them as tab contents. onPostCreate opens the browser at external
 * storage, onResume refreshes the recent list from SPViewerPreferences, and onSaveInstanceState
 * stores the current directory path. Tapping a directory navigates into it; tapping a file or a
 * recent entry starts SPReaderViewActivity with an ACTION_VIEW intent for its URI.
 */
package com.almetix.iapppdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.sydanor.pdf.core.SPJNIInitializer;

import java.io.File;
import java.io.FileFilter;

public class SPBaseFileBrowserActivity extends Activity
{
	private static final String TAG = "SPBaseFileBrowserActivity";
	/**
	 * Key under which onSaveInstanceState stores the absolute path of the directory being browsed.
	 */
	private static final String CURRENT_DIRECTORY_KEY = "currentDirectory";
	
	/**
	 * Runs once when the class is loaded, before the constructor and any lifecycle method, so the
	 * native layer is ready first.
	 */
	static
	{
		SPJNIInitializer.load();
	}
	
	protected final FileFilter mFilter;
	private SPBrowserAdapter browserAdapter;
	private SPRecentAdapter recentAdapter;
	
	private SPViewerPreferences preferences;
	
	public SPBaseFileBrowserActivity()
	{
		// Because this runs in the constructor, a subclass override of createFileFilter executes
		// before that subclass's own fields are initialized.
		mFilter = createFileFilter();
	}

	public FileFilter createFileFilter()
	{
		return new FileFilter()
		{
			@Override
			public boolean accept(File pathName)
			{
				// Only all-lowercase or all-uppercase extensions match, so "a.pdf" and "a.PDF"
				// pass and "a.Pdf" does not. Directories are always accepted so that the user can
				// move through them.
				if (pathName.getName().endsWith(".pdf")
						|| pathName.getName().endsWith(".PDF")
						|| pathName.getName().endsWith(".ofd")
						|| pathName.getName().endsWith(".OFD"))
				{
					return true;
				}

				return pathName.isDirectory();
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Resources are looked up by name at run time, so renaming the layout, ids or strings
		// breaks this without a compile error.
		setContentView(SPResource.getIdByName(getApplicationContext(), "layout", "sp_file_browser"));

		preferences = new SPViewerPreferences(this);

		// Each create call makes a new adapter and overwrites browserAdapter or recentAdapter, so
		// those fields refer to the list views built most recently.
		final ListView browserListView = createBrowserListView();
		final ListView recentListView = createRecentListView();

		TabHost tabHost = (TabHost) findViewById(SPResource.getIdByName(getApplicationContext(), "id", "browserTabHost"));
		// A TabHost found in a layout must be set up before addTab is called.
		tabHost.setup();
		
		String recent = getResources().getString(SPResource.getIdByName(getApplicationContext(), "string", "recent"));
		String local = getResources().getString(SPResource.getIdByName(getApplicationContext(), "string", "local"));
		
		// The localized string serves as both the tab tag and its label, and the factory returns
		// the prebuilt list view.
		tabHost.addTab(tabHost.newTabSpec(recent)
				.setIndicator(recent)
				.setContent(new TabHost.TabContentFactory() {
					@Override
					public View createTabContent(String tag) {
						return recentListView;
					}
				}));
		
		tabHost.addTab(tabHost.newTabSpec(local)
				.setIndicator(local)
				.setContent(new TabHost.TabContentFactory() {
					@Override
					public View createTabContent(String tag) {
						return browserListView;
					}
				}));
	}

	/**
	 * Builds the same two-tab layout entirely in code instead of from a layout resource.
	 */
	private TabHost createTabHost() {
		final ListView browserListView = createBrowserListView();
		final ListView recentListView = createRecentListView();

		float localScale = this.getResources().getDisplayMetrics().density;
		// Converts 5 dp to pixels with rounding; at density 2.0 that is (int)(10 + 0.5) = 10
		// pixels.
		int localPadding = (int) (5f * localScale + 0.5f);

		TabHost tabHost = new TabHost(this, null);
		tabHost.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		TabWidget tabWidget = new TabWidget(this);
		tabWidget.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// TabHost.setup looks up its children by android.R.id.tabs and android.R.id.tabcontent, so
		// these ids are required.
		tabWidget.setId(android.R.id.tabs);

		FrameLayout frameLayout = new FrameLayout(this);
		frameLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		frameLayout.setId(android.R.id.tabcontent);
		frameLayout.setPadding(localPadding, localPadding, localPadding, localPadding);

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		linearLayout.setPadding(localPadding, localPadding, localPadding, localPadding);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		linearLayout.addView(tabWidget);
		linearLayout.addView(frameLayout);

		tabHost.addView(linearLayout);
		
		tabHost.setup();

		tabHost.addTab(tabHost.newTabSpec("recent")
				.setIndicator("recent")
				.setContent(new TabHost.TabContentFactory() {
					@Override
					public View createTabContent(String tag) {
						return recentListView;
					}
				}));
		
		tabHost.addTab(tabHost.newTabSpec("local")
				.setIndicator("local")
				.setContent(new TabHost.TabContentFactory() {
					@Override
					public View createTabContent(String tag) {
						return browserListView;
					}
				}));

		return tabHost;
	}

	private ListView createBrowserListView() {
		ListView listView = new ListView(this);

		browserAdapter = new SPBrowserAdapter(this, mFilter);
		listView.setAdapter(browserAdapter);
		listView.setOnItemClickListener(itemClickListener);

		listView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		return listView;
	}

	private ListView createRecentListView() {
		ListView listView = new ListView(this);

		recentAdapter = new SPRecentAdapter(this);
		listView.setAdapter(recentAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showDocument(((SPRecentAdapter) parent.getAdapter())
						.getItem(position));
			}
		});

		listView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		return listView;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		File sdcardPath = new File(
				Environment.getExternalStorageDirectory().getPath());
		// The browser moves to external storage only when that path exists; otherwise the adapter
		// keeps its starting directory.
		if (sdcardPath.exists()) {
			navigateTo(sdcardPath);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, so changes to the stored recent list show up whenever the
		// activity returns to the foreground.
		recentAdapter.setUris(preferences.getRecent());
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(CURRENT_DIRECTORY_KEY, browserAdapter.getCurrentDirectory().getAbsolutePath());
	}

	private final OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Browser items are Files: directories open in place, and anything else opens in the
			// reader.
			File file = ((SPBrowserAdapter) parent.getAdapter()).getItem(position);
			if (file.isDirectory()) {
				navigateTo(file);
			} else {
				showDocument(Uri.fromFile(file));
			}
		}
	};

	private void navigateTo(File newDir) {
		browserAdapter.setCurrentDirectory(newDir);
		// The window title tracks the current directory's absolute path.
		getWindow().setTitle(newDir.getAbsolutePath());
	}

	protected void showDocument(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// setClass makes the intent explicit, so the URI goes to the reader activity rather than
		// to any app that handles ACTION_VIEW.
		intent.setClass(this, SPReaderViewActivity.class);
		startActivity(intent);
	}
}
