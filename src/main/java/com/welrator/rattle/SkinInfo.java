/*
 * Plain holder for one skin: id, display name, background and rattle sound file names, and its
 * RattleObject list, which starts empty and is appended to while parsing.
 */
package com.welrator.rattle;

import java.util.ArrayList;
import java.util.List;

public class SkinInfo {

	public String id;

	public String name;

	public String background;

	public List<RattleObject> rattleObject = new ArrayList<RattleObject>();

	public String rattleSound;
	
	public SkinInfo(){

	}
	
	public SkinInfo(String _id,String _bg,String _rattle_sound,String _name){
		this.id = _id;
		this.background = _bg;
		this.rattleSound = _rattle_sound;
		this.name = _name;
	}

	
}
