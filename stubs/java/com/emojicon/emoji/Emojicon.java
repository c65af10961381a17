// Stand-in for the emojicon library's Emojicon (com.emojicon.emoji): one emoji as a string.
package com.emojicon.emoji;

public final class Emojicon {

	private final String emoji;

	public Emojicon(String emoji) {
		this.emoji = emoji;
	}

	public static Emojicon fromCodePoint(int codePoint) {
		return new Emojicon(new String(Character.toChars(codePoint)));
	}

	public String getEmoji() {
		return emoji;
	}
}
