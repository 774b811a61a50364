package com.almetix.iapppdf.emdev.ui;

import android.app.Activity;
import android.os.Bundle;

import com.almetix.iapppdf.ui.viewer.IActivityController;

/**
 * An activity that creates its controller before onCreateImpl and hands each lifecycle callback
 * to its *Impl hook. After onPostCreateImpl the controller opens the activity's document.
 */
public abstract class AbstractActionActivity<A extends Activity, C extends IActivityController> extends Activity {

	private C controller;

	/**
	 * shouldBeTaskRoot and the action ids are kept for subclasses that pass them; this base does
	 * not use them.
	 */
	protected AbstractActionActivity(boolean shouldBeTaskRoot, int... actions) {
	}

	public final C getController() {
		return controller;
	}

	protected abstract C createController();

	/**
	 * Each *Impl hook runs after the platform's own callback.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made before onCreateImpl so subclasses can use getController there. It is null before
		// onCreate.
		controller = createController();
		onCreateImpl(savedInstanceState);
	}

	protected void onCreateImpl(Bundle savedInstanceState) {
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onPostCreateImpl(savedInstanceState);
		// After onPostCreateImpl, so the subclass's setup is done before the document opens.
		controller.afterPostCreate();
	}

	protected void onPostCreateImpl(Bundle savedInstanceState) {
	}

	@Override
	protected void onStart() {
		super.onStart();
		onStartImpl();
	}

	protected void onStartImpl() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		onResumeImpl();
	}

	protected void onResumeImpl() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing tells a final close apart from the activity only going to the background or
		// being recreated.
		onPauseImpl(isFinishing());
	}

	protected void onPauseImpl(boolean finishing) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		onDestroyImpl(isFinishing());
	}

	protected void onDestroyImpl(boolean finishing) {
	}
}
