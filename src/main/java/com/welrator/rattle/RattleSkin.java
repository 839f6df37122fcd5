/*
 * Builds two static lookup tables for the rattle skins. LoadRattleSkins parses the raw XML
 * resource rattlerskin into SkinInfo objects, each with its RattleObject list, and stores them in
 * Skins keyed by skin id. It then fills ResourceMap, which turns the file names used by skins into
 * packaged drawable or raw resource ids. Each table is filled only while it is empty, so later
 * calls return at once, and callers must run LoadRattleSkins with a Context before reading either
 * table.
 */
package com.welrator.rattle;

import android.content.Context;

import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RattleSkin {

	private static final String TAG = "RattleSkind";

	/**
	 * Skin id to parsed skin. A later skin with the same id replaces the earlier one; since
	 * Hashtable refuses null keys, a skin with no id element makes put throw and ends the parse
	 * through the outer catch.
	 */
	public static Hashtable<String, SkinInfo> Skins = new Hashtable<String, SkinInfo>();
	/**
	 * File name, extension included, to R.drawable or R.raw id; a lookup needs the exact string,
	 * for example "dog.png" gives R.drawable.dog.
	 */
	public static Hashtable<String, Integer> ResourceMap = new Hashtable<String, Integer>();
	
	public static void LoadRattleSkins(Context _context){
		
		// The parse runs only while no skin is stored: a failure before the first put lets the
		// next call retry, but a failure after it leaves the partly filled table in place and
		// later calls skip the parse.
		if (Skins.isEmpty()) {
			// try-with-resources closes the raw stream whether parsing succeeds or throws.
			try (InputStream skinStream = _context.getResources().openRawResource(R.raw.rattlerskin)) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();

				Document dom = db.parse(skinStream, null);

				Element skinElement = null;

				// grab the skinElement node
				NodeList nl = dom.getElementsByTagName("skin");
				// getElementsByTagName finds skin elements at any depth in document order, and
				// that order decides which duplicate id wins.
				for (int skinIndex = 0; skinIndex < nl.getLength(); skinIndex++) {

					SkinInfo _skin = new SkinInfo();

					skinElement = (Element) nl.item(skinIndex);
					NodeList skinChildren = skinElement.getChildNodes();
					for (int index = 0; index < skinChildren.getLength(); index++) {

						Node current = skinChildren.item(index);
						// Only element children count, so whitespace text between tags is skipped;
						// element names other than those tested below are ignored.
						if (current.getNodeType() == Node.ELEMENT_NODE) {
							String tagName = current.getNodeName();
							// The first child is expected to be the element's text; an empty
							// element gives null here and getNodeValue then throws, which abandons
							// every skin not yet stored.
							Node _chtxt = current.getFirstChild();

							if (tagName.equals("id")) {
								_skin.id = _chtxt.getNodeValue();
							} else if (tagName.equals("name")) {
								_skin.name = _chtxt.getNodeValue();
							} else if (tagName.equals("background")) {
								_skin.background = _chtxt.getNodeValue();
							} else if (tagName.equals("sound")) {
								_skin.rattleSound = _chtxt.getNodeValue();
							} else if (tagName.equals("object")){			
								// Each object element yields one RattleObject from its
								// object_image and object_sound children; a missing child leaves
								// that field unset.
								NodeList child = current.getChildNodes();
								RattleObject _ro = new RattleObject();
								for (int i = 0; i < child.getLength(); i++) {

									Node _current = child.item(i);
									if (_current.getNodeType() == Node.ELEMENT_NODE) {
										String _tagName = _current.getNodeName();
										Node _child_node = _current.getFirstChild();

										if (_tagName.equals("object_image")) {
											_ro.objectImage = _child_node.getNodeValue();
										} else if (_tagName.equals("object_sound")) {
											_ro.objectSound = _child_node.getNodeValue();
										} 			
									}
								}						
								// Objects keep the order they have in the XML.
								_skin.rattleObject.add(_ro);
							}
						}
					}
					// The skin is stored only after all its children are read, so an error inside
					// a skin's children leaves that skin out entirely.
					Skins.put(_skin.id,_skin);
				}
				
			}catch (Exception e) {
				// Errors are logged and swallowed; the caller gets whatever skins were stored
				// before the failure, and ResourceMap below is still filled.
				RattleUtility.logErrorMsg("LoadRattleSkin:", TAG, e);			
			}
		}
		
		// This table does not depend on the parse and is filled even when the XML could not be
		// read.
		if (ResourceMap.isEmpty()) {
			
			ResourceMap.put("background3.png", R.drawable.background3);
			ResourceMap.put("dog.png", R.drawable.dog);
			ResourceMap.put("duck.png", R.drawable.duck);
			ResourceMap.put("lion.png", R.drawable.lion);
			ResourceMap.put("cat.png", R.drawable.cat);
			ResourceMap.put("sheep.png", R.drawable.sheep);
			ResourceMap.put("rattle3.ogg", R.raw.rattle3);
			ResourceMap.put("quack.ogg", R.raw.quack);
			ResourceMap.put("bark.ogg", R.raw.bark);
			ResourceMap.put("roar.ogg", R.raw.roar);
			ResourceMap.put("meow.ogg", R.raw.meow);
			ResourceMap.put("bah.ogg", R.raw.bah);

			ResourceMap.put("background5.png", R.drawable.background5);
			ResourceMap.put("fish1.png", R.drawable.fish1);
			ResourceMap.put("fish2.png", R.drawable.fish2);
			ResourceMap.put("fish3.png", R.drawable.fish3);
			ResourceMap.put("fish4.png", R.drawable.fish4);
			ResourceMap.put("fish6.png", R.drawable.fish6);
			ResourceMap.put("dolphin.png", R.drawable.dolphin);
			ResourceMap.put("rattle4.ogg", R.raw.rattle4);
			ResourceMap.put("fish_splashing.ogg", R.raw.fish_splashing);
			ResourceMap.put("bubblebrew.ogg", R.raw.bubblebrew);
			ResourceMap.put("bubblegurggle.ogg", R.raw.bubblegurggle);
			ResourceMap.put("dolphin.ogg", R.raw.dolphin);
			ResourceMap.put("bubble4.ogg", R.raw.bubble4);
			
			ResourceMap.put("background2.png", R.drawable.background2);
			ResourceMap.put("bw2.png", R.drawable.bw2);
			ResourceMap.put("bw1.png", R.drawable.bw1);
			ResourceMap.put("bw3.png", R.drawable.bw3);
			ResourceMap.put("bw4.png", R.drawable.bw4);
			ResourceMap.put("bw5.png", R.drawable.bw5);
			ResourceMap.put("rattle2.ogg", R.raw.rattle2);
			ResourceMap.put("boing3.ogg", R.raw.boing3);
			ResourceMap.put("boing.ogg", R.raw.boing);
			ResourceMap.put("bloop.ogg", R.raw.bloop);
			ResourceMap.put("blurp.ogg", R.raw.blurp);
			ResourceMap.put("doorbell.ogg", R.raw.doorbell);
			
			ResourceMap.put("background1.png", R.drawable.background1);
			ResourceMap.put("airplane.png", R.drawable.airplane);
			ResourceMap.put("airplane2.png", R.drawable.airplane2);
			ResourceMap.put("airplane3.png", R.drawable.airplane3);
			ResourceMap.put("helicopter.png", R.drawable.helicopter);
			ResourceMap.put("helicopter2.png", R.drawable.helicopter2);
			ResourceMap.put("rattle1.ogg", R.raw.rattle1);
			ResourceMap.put("airplane.ogg", R.raw.airplane);
			ResourceMap.put("airplanebiplane1.ogg", R.raw.airplanebiplane1);
			ResourceMap.put("airplanefast2.ogg", R.raw.airplanefast2);
			ResourceMap.put("helicopter.ogg", R.raw.helicopter);
			
			ResourceMap.put("background4.png", R.drawable.background4);
			ResourceMap.put("bear.png", R.drawable.bear);
			ResourceMap.put("christmas_5.png", R.drawable.christmas_5);
			ResourceMap.put("snowglobe.png", R.drawable.snowglobe);
			ResourceMap.put("wreath.png", R.drawable.wreath);
			ResourceMap.put("wire_ball.png", R.drawable.wire_ball);
			ResourceMap.put("rattle5.ogg", R.raw.rattle5);
			ResourceMap.put("jinglebell1.ogg", R.raw.jinglebell1);
			ResourceMap.put("jinglebell2.ogg", R.raw.jinglebell2);
			ResourceMap.put("jinglebell3.ogg", R.raw.jinglebell3);
			ResourceMap.put("jinglebell4.ogg", R.raw.jinglebell4);
			ResourceMap.put("jinglebell5.ogg", R.raw.jinglebell5);
			
			ResourceMap.put("background6.png", R.drawable.background6);
			ResourceMap.put("a_64.png", R.drawable.a_64);
			ResourceMap.put("b_64.png", R.drawable.b_64);
			ResourceMap.put("two_64.png", R.drawable.two_64);
			ResourceMap.put("one_64.png", R.drawable.one_64);
			ResourceMap.put("elephant_64.png", R.drawable.elephant_64);
			ResourceMap.put("elephant.ogg", R.raw.elephant);
			ResourceMap.put("a.ogg", R.raw.a);
			ResourceMap.put("b.ogg", R.raw.b);
			ResourceMap.put("two.ogg", R.raw.two);
			ResourceMap.put("one.ogg", R.raw.one);
			
			// This last group maps only images, with no sound entries.
			ResourceMap.put("background7.png", R.drawable.background7);
			ResourceMap.put("fish7.png", R.drawable.fish7);
			ResourceMap.put("fish8.png", R.drawable.fish8);
			ResourceMap.put("fish9.png", R.drawable.fish9);
			ResourceMap.put("fish10.png", R.drawable.fish10);
			ResourceMap.put("fish11.png", R.drawable.fish11);
			
		}
	}
}
