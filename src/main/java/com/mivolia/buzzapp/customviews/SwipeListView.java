/*
 * Turns horizontal drags in a ListView into row swipes by moving the front child of the touched
 * row. Both onInterceptTouchEvent and onTouchEvent pass every event to track. On down, track
 * records the touch point. On the first move past the touch slop, it decides whether the gesture
 * is a swipe. While the finger moves, it slides the row; on up or cancel, it snaps the row open or
 * shut. openedPosition is the shared record of the open row, read by recycle, closeOpenedItems and
 * performItemClick. Adapters must call recycle when binding, so that reused row views match that
 * record.
 */
package com.mivolia.buzzapp.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView whose rows slide sideways to show their back view. A row is a ViewGroup whose last
 * child is the front view and the child beneath it the back view; dragging the front view left by
 * more than half the back view's width leaves the row open. One row is open at a time. A tap on a
 * row goes to the OnItemClickListener, as in ListView, or to onClickFrontView when none is set; a
 * tap on an open row closes it.
 */
public class SwipeListView extends ListView {
	/**
	 * Passed as the action to onStartOpen; it is the only swipe action this list reports.
	 */
	public static final int SWIPE_ACTION_REVEAL = 0;

	private SwipeListViewListener listener;
	/**
	 * How far a finger must move sideways, in pixels, before a drag can count as a swipe;
	 * ViewConfiguration scales it for the screen density.
	 */
	private final int touchSlop;
	/**
	 * Point of the last ACTION_DOWN in list coordinates; every later move measures dx from downX.
	 */
	private float downX, downY;
	/**
	 * Adapter position under the down point, or INVALID_POSITION when the touch hits no row.
	 */
	private int downPosition = INVALID_POSITION;
	/**
	 * On-screen child for downPosition; null when the touch hits no row, which makes moves
	 * ignored.
	 */
	private View downRow;
	/**
	 * True from the move that passes the slop until up or cancel; while it is true the list
	 * neither scrolls nor clicks.
	 */
	private boolean swiping;
	/**
	 * Adapter position of the one open row, or INVALID_POSITION when none is open. It is kept by
	 * position, not by view, because row views are reused while scrolling.
	 */
	private int openedPosition = INVALID_POSITION;

	public SwipeListView(Context context) {
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		this.listener = listener;
	}

	/** Called by adapters for each row they bind: shows it open or closed as its position is. */
	public void recycle(View row, int position) {
		// Example: with a back view 120 px wide, the open row's front view moves to -120 and every
		// other row's to 0, so a reused view never keeps an old row's offset.
		slide(row, position == openedPosition ? -backWidth(row) : 0);
	}

	public int getOpenedPosition() {
		return openedPosition;
	}

	public void closeOpenedItems() {
		if (openedPosition == INVALID_POSITION)
			return;
		// Cleared before the slide and the callback, so a listener that calls back into the list
		// already sees no open row.
		int position = openedPosition;
		openedPosition = INVALID_POSITION;
		// If the open row has scrolled off screen, getChildAt gives null and only the state is
		// reset; recycle shows the row closed when it is bound again.
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row != null)
			slide(row, 0);
		if (listener != null)
			listener.onClosed(position, false);
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		// Any tap while a row is open is used up closing it, so no click reaches a listener.
		if (openedPosition != INVALID_POSITION) {
			closeOpenedItems();
			return true;
		}
		// Returning true marks the click as handled, so ListView's own click handling is skipped.
		if (getOnItemClickListener() == null && listener != null) {
			listener.onClickFrontView(position);
			return true;
		}
		return super.performItemClick(view, position, id);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Runs before children see the event, so the down point is recorded even when a child
		// takes the touch. Once swiping is true, intercepting sends children a cancel, and later
		// moves arrive in onTouchEvent.
		track(ev);
		return swiping || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While track reports a swipe, the event is kept from ListView, which would otherwise
		// scroll or start a click.
		if (track(ev))
			return true;
		return super.onTouchEvent(ev);
	}

	/** Follows a drag on a row; true while it is a swipe (then the list does not scroll or click). */
	private boolean track(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
			// pointToPosition gives an adapter position, and subtracting the first visible
			// position gives the child index: position 12 with first visible 10 is child 2.
			downRow = downPosition == INVALID_POSITION ? null : getChildAt(downPosition - getFirstVisiblePosition());
			swiping = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			// Rows that are not ViewGroups have no front and back views, so they never swipe.
			if (downRow == null || !(downRow instanceof ViewGroup))
				return false;
			float dx = ev.getX() - downX;
			// A swipe starts only when the sideways move passes the slop and exceeds the vertical
			// move. With dx 30 and dy 10 the row swipes; with dx 30 and dy 40 the list scrolls.
			// Once set, swiping stays true even if later moves turn vertical.
			if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				swiping = true;
				// The list stops its own tap, long press and scroll for this gesture.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				// Starting a swipe on another row closes the open one first, so at most one row is
				// ever open.
				if (downPosition != openedPosition)
					closeOpenedItems();
				if (listener != null) {
					// The last argument, dx > 0, tells whether the drag began to the right.
					if (downPosition == openedPosition)
						listener.onStartClose(downPosition, dx > 0);
					else
						listener.onStartOpen(downPosition, SWIPE_ACTION_REVEAL, dx > 0);
				}
			}
			if (swiping) {
				// A drag on the open row starts from its open offset, so dragging right from there
				// closes it.
				float start = downPosition == openedPosition ? -backWidth(downRow) : 0;
				// Clamps the front view between -backWidth and 0. With a 120 px back view and a
				// closed start, dx -200 gives -120 and dx +50 gives 0, so a closed row cannot move
				// right.
				float x = Math.max(-backWidth(downRow), Math.min(0, start + dx));
				slide(downRow, x);
				if (listener != null)
					listener.onMove(downPosition, x);
			}
			return swiping;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A drag that never became a swipe is left to ListView as a tap or a scroll.
			if (!swiping)
				return false;
			swiping = false;
			View front = front(downRow);
			// The threshold is half the back width: with a 120 px back view, a front at -70 opens
			// and one at -50 closes. A row without a back view has width 0, stays at 0 and never
			// opens.
			boolean open = front.getTranslationX() < -backWidth(downRow) / 2f;
			slide(downRow, open ? -backWidth(downRow) : 0);
			boolean wasOpen = downPosition == openedPosition;
			openedPosition = open ? downPosition : INVALID_POSITION;
			// Callbacks fire only when the state changes; snapping back to where the row started
			// reports nothing.
			if (listener != null && open != wasOpen) {
				if (open)
					listener.onOpened(downPosition, false);
				else
					listener.onClosed(downPosition, true);
			}
			// Consumes the end of a swipe, so ListView does not turn it into a click.
			return true;
		}
		// Other actions, such as a second finger going down or up, only report whether a swipe is
		// running.
		return swiping;
	}

	private static View front(View row) {
		ViewGroup group = (ViewGroup) row;
		// The front view is the last child, drawn above the back view.
		return group.getChildAt(group.getChildCount() - 1);
	}

	private static View back(View row) {
		ViewGroup group = (ViewGroup) row;
		// Gives null for a row with a single child; backWidth then returns 0.
		return group.getChildCount() > 1 ? group.getChildAt(group.getChildCount() - 2) : null;
	}

	private static int backWidth(View row) {
		View back = back(row);
		return back == null ? 0 : back.getWidth();
	}

	/** Moves the row's front view to x; the back view shows (and takes taps) only while uncovered. */
	private static void slide(View row, float x) {
		if (!(row instanceof ViewGroup))
			return;
		front(row).setTranslationX(x);
		View back = back(row);
		if (back != null)
			back.setVisibility(x < 0 ? View.VISIBLE : View.INVISIBLE);
	}
}
