package utils.string;

/**
 * The characters of a string, popped from its start.
 */
public class CharStack {
	private String text;
	private int index = 0;

	public CharStack(String text) {
		this.text = text;
	}

	/**
	 * Pops characters up to and including the next c, or all that are left when there is none.
	 * @return what was popped, with c at its end only when includeChar is true
	 */
	public String popUntil(char c, boolean includeChar) {
		int found = text.indexOf(c, index);
		// Example: "a,b" with ',' pops "a," or "a", then "b"; index moves past c either way.
		int end = (found == -1) ? text.length() : found + 1;
		String popped = text.substring(index, (found == -1 || includeChar) ? end : found);
		index = end;
		return popped;
	}

	/**
	 * The index in the string of the next character to pop.
	 */
	public int getIndex() {
		return index;
	}
}
