package com.lanbetor.defisgpto;

/**
 * How much of a covered picture has been scratched off: the picture is cut into a grid of cells,
 * each of which is clean once scratched.
 */
public class ScratchMatrix {

	static final int COLUMNS = 20, ROWS = 20;

	private final boolean[] clean = new boolean[COLUMNS * ROWS];
	private int cleanCount = 0;

	/**
	 * Marks a cell clean.
	 */
	void clean(int column, int row) {
		if (!clean[row * COLUMNS + column]) {
			clean[row * COLUMNS + column] = true;
			cleanCount++;
		}
	}

	/**
	 * @return the share of the picture scratched off, from 0 to 100
	 */
	float getPercent() {
		return cleanCount * 100f / clean.length;
	}
}
