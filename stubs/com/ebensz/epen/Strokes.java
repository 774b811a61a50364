// Stand-in for the Eben e-ink pen SDK's stroke data: the points of one stroke and their pressures.
package com.ebensz.epen;

public class Strokes {
	private final float[] points;
	private final float[] pressures;

	public Strokes(float[] points, float[] pressures) {
		this.points = points;
		this.pressures = pressures;
	}

	/** x,y pairs. */
	public float[] getPoints() {
		return points;
	}

	/** One pressure per point. */
	public float[] getPressures() {
		return pressures;
	}
}
