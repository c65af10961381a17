// Stand-in for the emojicon library's EmojiconGridFragment (com.emojicon): only its click
// callback is used; the grid itself is built by EmojiconsFragment.
package com.emojicon;

import com.emojicon.emoji.Emojicon;

public final class EmojiconGridFragment {

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	private EmojiconGridFragment() {
	}
}
