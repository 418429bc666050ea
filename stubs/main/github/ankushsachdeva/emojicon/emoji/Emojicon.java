// Stand-in for github.ankushsachdeva.emojicon.emoji.Emojicon (the emojicon library is not
// served): one emoji, held as its Unicode string.
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {

	private final String emoji;

	public Emojicon(String emoji) {
		this.emoji = emoji;
	}

	/** Builds the emoji of one code point, e.g. 0x1F600. */
	public static Emojicon fromCodePoint(int codePoint) {
		return new Emojicon(new String(Character.toChars(codePoint)));
	}

	public String getEmoji() {
		return emoji;
	}
}
