package com.alvefen.core.util;

public final class MathUtil {
	private MathUtil() {
	}

	/**
	 * Ceiling division for a non-negative value and a positive divisor: 10, 8 gives 2 and 16, 8
	 * gives 2.
	 */
	public static int divideAndRound(int value, int divisor) {
		return -Math.floorDiv(-value, divisor);
	}
}
