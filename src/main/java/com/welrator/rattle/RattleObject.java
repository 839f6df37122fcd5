package com.welrator.rattle;

/**
 * Pairs an object's image with its sound.
 */
public class RattleObject {
	
	public String objectImage;
	
	public String objectSound;

}
