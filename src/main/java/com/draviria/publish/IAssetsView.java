/*
 * Declares one callback that implementers use to assign their bitmaps after a download.
 */
package com.draviria.publish;

public interface IAssetsView {
	
	public void assignBitmapsAfterDownload();
	
}
