package com.almetix.iapppdf.core;

/**
 * Events on the document view: a reset drops rendered pages so they are rendered again, a scroll
 * goes to a page.
 */
public class EventPool {

	/** clearPages false only redraws. */
	public static Event newEventReset(AbstractViewController ctrl, Object reason, boolean clearPages) {
		// Always -1, so process resets every page.
		return new Event(ctrl, clearPages, -1);
	}

	/** page counts from 0. */
	public static Event newEventScrollTo(AbstractViewController ctrl, int page) {
		return new Event(ctrl, false, page);
	}

	public static class Event {
		private final AbstractViewController ctrl;
		private final boolean clearPages;
		private final int scrollTo;

		Event(AbstractViewController ctrl, boolean clearPages, int scrollTo) {
			this.ctrl = ctrl;
			this.clearPages = clearPages;
			this.scrollTo = scrollTo;
		}

		public Event process() {
			// Page 0 is a scroll too. Only a negative scrollTo means reset, and a scroll never
			// drops rendered pages.
			if (scrollTo >= 0) {
				ctrl.goToPage(scrollTo, 0, 0);
			} else {
				ctrl.reset(clearPages, -1);
			}
			return this;
		}

		/** Renders the 0-based page again. */
		public Event processPage(int index) {
			ctrl.reset(clearPages, index);
			return this;
		}

		/**
		 * Holds nothing to free.
		 */
		public void release() {
		}
	}
}
