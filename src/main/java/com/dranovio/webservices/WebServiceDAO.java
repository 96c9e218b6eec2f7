/*
 * Base request sender whose sendRequest does nothing unless a subclass overrides it.
 */
package com.dranovio.webservices;

public class WebServiceDAO {

	public void sendRequest(WebAction action, boolean runInBackground) {
		
	}
}
