/*
 * Receives the button chosen in ActivityHelper.showDialog.
 */
package com.sylato.util;

public interface ShowDialogCallback {
	/** true for OK, false for Cancel. */
	void callback(boolean state);
}
