package com.selvalix.unityadapt;

/**
 * Maps a message code (index code - 1) to the MessageHandler case that handles it.
 */
final class UnityAdaptStateTable {

	static final int[] states = { 1, 2, 3, 4, 5 };
}
