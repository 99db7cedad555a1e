package com.tellevan.strategylibrary.gui;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.primitive.Line;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Small drawing helpers of the game screen: rectangles made of lines and blinking indicators.
 */
public class GuiTools {

	/**
	 * Draws (or, given the lines of an earlier call, moves) the four sides of the rectangle
	 * left,top - toX,toY. New lines are attached to parent.
	 */
	public static Line[] drawRect(float left, float top, float toX, float toY, float lineSize, float red, float green, float blue, Line[] lines, IEntity parent, VertexBufferObjectManager vbom) {
		float[][] sides = {{left, top, toX, top}, {toX, top, toX, toY}, {toX, toY, left, toY}, {left, toY, left, top}};
		if (lines == null) {
			lines = new Line[4];
			for (int i = 0; i < 4; i++) {
				lines[i] = new Line(sides[i][0], sides[i][1], sides[i][2], sides[i][3], lineSize, vbom);
				lines[i].setColor(red, green, blue);
				parent.attachChild(lines[i]);
			}
		} else {
			for (int i = 0; i < 4; i++) lines[i].setPosition(sides[i][0], sides[i][1], sides[i][2], sides[i][3]);
		}
		return lines;
	}

	/** Fades the indicator out and in, each half taking durationSec/2, until stopped. */
	public static void startIndicatorBlinking(AnimatedSprite indicator, float durationSec) {
		indicator.clearEntityModifiers();
		indicator.registerEntityModifier(new LoopEntityModifier(new SequenceEntityModifier(
				new AlphaModifier(durationSec / 2, 1f, 0.2f), new AlphaModifier(durationSec / 2, 0.2f, 1f))));
	}

	public static void stopIndicatorBlinking(AnimatedSprite indicator) {
		indicator.clearEntityModifiers();
	}
}
