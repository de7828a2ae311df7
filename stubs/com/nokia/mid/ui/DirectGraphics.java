/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Only the members the game calls: drawImage with a manipulation, drawn through the MIDP 2.0
 * Graphics.drawRegion and the matching Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Manipulation is 0, a flip (FLIP_HORIZONTAL, FLIP_VERTICAL or both) or a rotation of 90, 180
	 * or 270 degrees, counter-clockwise; the anchor places the manipulated image.
	 */
	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), toTransform(manipulation), x, y, anchor);
	}

	private static int toTransform(int manipulation) {
		switch (manipulation) {
		case FLIP_HORIZONTAL:
			return Sprite.TRANS_MIRROR;
		case FLIP_VERTICAL:
			return Sprite.TRANS_MIRROR_ROT180;
		case FLIP_HORIZONTAL | FLIP_VERTICAL:
		case 180:
			return Sprite.TRANS_ROT180;
		case 90:
			return Sprite.TRANS_ROT270;
		case 270:
			return Sprite.TRANS_ROT90;
		default:
			return Sprite.TRANS_NONE;
		}
	}
}
