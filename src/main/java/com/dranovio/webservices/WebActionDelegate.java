/*
 * Callback that finish() invokes with the completed action.
 */
package com.dranovio.webservices;

public interface WebActionDelegate {
	
	public void actionCompleted(WebAction action);
	
}
