package com.pelneria.topskinforminecraft.db.tables.items;

/**
 * A sound the player can load: its id, and its value, the asset path that is opened with openFd.
 */
public class Sound {
	
	private String soundId;
	
	private String value;
	
	/**
	 * soundId is what EXTRA_SOUND_ID selects; value is the asset path opened with openFd.
	 */
	public Sound(String soundId, String value) {
		this.soundId = soundId;
		this.value = value;
	}
	
	public String getSoundId() {
		return soundId;
	}
	
	public String getValue() {
		return value;
	}
}
