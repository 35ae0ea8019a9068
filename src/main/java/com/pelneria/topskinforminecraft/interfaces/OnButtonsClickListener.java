/*
 * Declares five no-argument playback callbacks; MusicPlayer implements them, and its notification
 * receiver calls them.
 */
package com.pelneria.topskinforminecraft.interfaces;

public interface OnButtonsClickListener {
	
	public void next();
	
	public void back();
	
	public void startPlay();
	
	public void stopPlay();
	
	public void pause();
}
