/*
 * request may throw any Exception, and onFailure is the separate failure hook.
 */
package com.draviria.publish;

public interface IAsyncDownload {
	public void request() throws Exception;
	public void onFailure();
}
