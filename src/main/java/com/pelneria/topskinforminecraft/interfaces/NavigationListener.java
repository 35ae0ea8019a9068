/*
 * Declares one callback that takes a screen name and a back-stack flag.
 */
package com.pelneria.topskinforminecraft.interfaces;

public interface NavigationListener {
	
	public void openScreen(String screenName, boolean backStack);
}
