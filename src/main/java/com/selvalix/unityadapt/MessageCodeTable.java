package com.selvalix.unityadapt;

/**
 * Maps msg.what to the 1-based message code: 0 no device, 1 unknown error, 2 start camera,
 * 3 stop camera, 4 USB state.
 */
final class MessageCodeTable {

	static int[] codes() {
		return new int[] { 1, 2, 3, 4, 5 };
	}
}
