/*
 * Lifecycle contract for popups: layout setup, display, back handling, asset readiness, and
 * removal from the window manager.
 */
package com.draviria.publish;

public interface IPopup {

	public void initLayout();

	public boolean isPopupActive();

	public void removeFromWindowManager();

	public void onBackPressed();

	public void exit();

	public void destroy();
	
	public boolean	arePopupAssetsReady();
	
	public void displayPopup();
	
}
