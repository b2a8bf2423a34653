/*
 * Random integers from one shared generator.
 */
package com.torsaza.utils;

import java.util.Random;

public class MathUtils {
	private static final Random RANDOM = new Random();

	/**
	 * A random integer from min to max, both included.
	 */
	public static int getRandomInteger(int min, int max) {
		// min must not exceed max, since nextInt needs a positive bound.
		return min + RANDOM.nextInt(max - min + 1);
	}
}
