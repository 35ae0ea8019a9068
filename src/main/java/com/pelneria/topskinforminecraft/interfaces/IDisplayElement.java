/*
 * Declares a single no-argument callback, displayElement, for implementers to define.
 */
package com.pelneria.topskinforminecraft.interfaces;

public interface IDisplayElement {
	
	public void displayElement();
}
