/*
 * Contract letting a finished image download ask its list to redraw.
 */
package com.norlaria.global;

public interface AvatarList {
	public void redrawList();
}
