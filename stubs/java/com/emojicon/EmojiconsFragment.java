// Stand-in for the emojicon library's EmojiconsFragment (com.emojicon): a small emoji keyboard,
// a grid of a few emoji and a backspace button, reporting to the hosting activity. Its views are
// built in code (no resources).
package com.emojicon;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.emojicon.emoji.Emojicon;

public class EmojiconsFragment extends Fragment {

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	private static final String ARG_USE_SYSTEM_DEFAULTS = "useSystemDefaults";

	private static final int[] CODE_POINTS = {
		0x1F600, 0x1F602, 0x1F60A, 0x1F60D, 0x1F609, 0x1F60E,
		0x1F622, 0x1F620, 0x1F44D, 0x1F44B, 0x1F64F, 0x2764,
	};

	public EmojiconsFragment() {
	}

	/** The flag is kept as an argument; this stand-in always uses the system's emoji. */
	public static EmojiconsFragment newInstance(boolean useSystemDefault) {
		EmojiconsFragment fragment = new EmojiconsFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_USE_SYSTEM_DEFAULTS, useSystemDefault);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final Emojicon[] emojicons = new Emojicon[CODE_POINTS.length];
		String[] labels = new String[CODE_POINTS.length];
		for (int i = 0; i < CODE_POINTS.length; i++) {
			emojicons[i] = Emojicon.fromCodePoint(CODE_POINTS[i]);
			labels[i] = emojicons[i].getEmoji();
		}
		LinearLayout root = new LinearLayout(inflater.getContext());
		root.setOrientation(LinearLayout.VERTICAL);

		ImageButton backspace = new ImageButton(inflater.getContext());
		backspace.setImageResource(android.R.drawable.ic_input_delete);
		backspace.setContentDescription("Backspace");
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				if (activity instanceof OnEmojiconBackspaceClickedListener) {
					((OnEmojiconBackspaceClickedListener) activity).onEmojiconBackspaceClicked(v);
				}
			}
		});
		root.addView(backspace, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		GridView grid = new GridView(inflater.getContext());
		grid.setNumColumns(6);
		grid.setAdapter(new ArrayAdapter<String>(inflater.getContext(),
				android.R.layout.simple_list_item_1, labels));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Activity activity = getActivity();
				if (activity instanceof EmojiconGridFragment.OnEmojiconClickedListener) {
					((EmojiconGridFragment.OnEmojiconClickedListener) activity)
							.onEmojiconClicked(emojicons[position]);
				}
			}
		});
		root.addView(grid, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return root;
	}

	/** Puts the emoji at the cursor, replacing any selection. */
	public static void input(EditText editText, Emojicon emojicon) {
		if (editText == null || emojicon == null) {
			return;
		}
		String emoji = emojicon.getEmoji();
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		if (start < 0) {
			editText.append(emoji);
		} else {
			editText.getText().replace(Math.min(start, end), Math.max(start, end), emoji);
		}
	}

	/** Deletes as the keyboard's delete key would. */
	public static void backspace(EditText editText) {
		editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
	}
}
