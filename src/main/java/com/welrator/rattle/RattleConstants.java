/*
 * Holds a request code constant shared across the app.
 */
package com.welrator.rattle;

public class RattleConstants {

	public static final int REQUEST_SINGLE_SIGN_ON = 9988;

}
