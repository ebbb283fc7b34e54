package utils.progtools.collections;

import java.util.LinkedList;

/**
 * Keeps at most maxSize items, dropping the oldest; pop gives the oldest first.
 */
public class FixedSizeLinkedList<T> extends LinkedList<T> {
	private int maxSize;

	public FixedSizeLinkedList(int maxSize) {
		this.maxSize = maxSize;
	}

	public void put(T item) {
		addLast(item);
		// A maxSize of 0 leaves the list empty after each put; a negative one makes put throw
		// NoSuchElementException.
		while (size() > maxSize) {
			removeFirst();
		}
	}
}
