/*
 * Gives every SwipeListViewListener callback an empty body, so a listener can extend this class
 * and override only the events it handles.
 */
package com.mivolia.buzzapp.customviews;

/** A SwipeListViewListener that does nothing; listeners override what they need. */
public class BaseSwipeListViewListener implements SwipeListViewListener {

	public void onOpened(int position, boolean toRight) {
	}

	public void onClosed(int position, boolean fromRight) {
	}

	public void onListChanged() {
	}

	public void onMove(int position, float x) {
	}

	public void onStartOpen(int position, int action, boolean right) {
	}

	public void onStartClose(int position, boolean right) {
	}

	public void onClickBackView(int position) {
	}

	public void onClickFrontView(int position) {
	}

	public void onChoiceChanged(int position, boolean selected) {
	}

	public void onFirstListItem() {
	}

	public void onLastListItem() {
	}

	public void onChoiceStarted() {
	}

	public void onChoiceEnded() {
	}

	public void onDismiss(int[] reverseSortedPositions) {
	}

	/**
	 * The one callback with a result: it returns -1 whatever choiceMode is passed, unless a
	 * subclass overrides it.
	 */
	public int onChangeSwipeMode(int choiceMode) {
		return -1;
	}
}
