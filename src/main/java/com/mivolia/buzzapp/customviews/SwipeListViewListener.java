/*
 * Callback contract for a swipeable list. Implementers get a row swipe's progress by position:
 * start to open or close, movement with the x offset, and opened or closed with its direction.
 * They also get clicks on a row's front or back view, the start, end and per-row changes of choice
 * mode, row dismissals as an array of positions, and reaching the first or last rendered item.
 * onChangeSwipeMode is the only callback that returns a value: the swipe mode to use for the given
 * choice mode.
 */
package com.mivolia.buzzapp.customviews;

public interface SwipeListViewListener {

	/**
	 * Open list item
	 * @param position
	 * @param toRight
	 */
	void onOpened(int position, boolean toRight);
	/**
	 * Close list item
	 * @param position
	 * @param fromRight
	 */
	void onClosed(int position, boolean fromRight);
	void onListChanged();
	/**
	 * Swipe moving
	 * @param position
	 * @param x
	 */
	void onMove(int position, float x);
	/**
	 * Tell the front view start opening
	 * @param position
	 * @param action
	 * @param right
	 */
	void onStartOpen(int position, int action, boolean right);
	/**
	 * Tell the front view start closing
	 * @param position
	 * @param right
	 */
	void onStartClose(int position, boolean right);
	/**
	 * Called when user clicks on back view
	 * @param position
	 */
	void onClickBackView(int position);
	/**
	 * Called when user clicks on front view
	 * @param position
	 */
	void onClickFrontView(int position);
	/**
	 * When a selection is caught 
	 * @param position
	 * @param selected
	 */
	void onChoiceChanged(int position, boolean selected);
	/**
	 * When the first list item is rendered
	 */
	void onFirstListItem();
	/**
	 * When the last list item is rendered
	 */
	void onLastListItem();
	/**
	 * When user gets into choice mode
	 */
	void onChoiceStarted();
	/**
	 * When user leaves choice mode
	 */
	void onChoiceEnded();
	/**
	 * When user dismissing items 
	 * @param reverseSortedPositions
	 */
	void onDismiss(int[] reverseSortedPositions);
	/**
	 * Call invoke when user is trying to change the Choice mode
	 * @param choiceMode
	 * @return swipe mode to use
	 */
	int onChangeSwipeMode(int choiceMode);

}
