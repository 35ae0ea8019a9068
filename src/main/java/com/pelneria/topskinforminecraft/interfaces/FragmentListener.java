/*
 * Declares one callback that takes a class name, a direction flag, a menu resource string and an
 * info string.
 */
package com.pelneria.topskinforminecraft.interfaces;

public interface FragmentListener {
	
	public void changeFragment(String className, boolean isforward, String menuResource, String info);
}
