/*
 * Holds two sets of view parameters, a primary and a secondary one, and lets callers read either
 * set by passing a flag, where true selects the secondary set. Subclasses fill the snapshots and
 * zoomMode through the protected fields, and this class only reads them. getZoomFactor turns the
 * stored integer zoom level into a multiplier.
 */
package com.alraro.lollicam.location.orientation;

public abstract class OrientationHolder {

	/**
	 * One field group per set; every field keeps Java's default of zero or false until a subclass
	 * writes it.
	 */
	protected class Snapshot {
		protected int orientationX;
		protected int orientationY;
		protected int zoomLevel;
		protected boolean mirrored;
		protected double scaleX;
		protected double scaleY;
	}

	protected Snapshot primarySnapshot = new Snapshot();
	protected Snapshot secondarySnapshot = new Snapshot();
	protected int zoomMode = 0;


	public int getOrientationX(boolean isSecondary) {
		if (isSecondary) {
			return secondarySnapshot.orientationX;
		} else {
			return primarySnapshot.orientationX;
		}
	}

	public int getOrientationY(boolean isSecondary) {
		if (isSecondary) {
			return secondarySnapshot.orientationY;
		} else {
			return primarySnapshot.orientationY;
		}
	}

	public int getZoomLevel(boolean isSecondary) {
		if (isSecondary) {
			return secondarySnapshot.zoomLevel;
		} else {
			return primarySnapshot.zoomLevel;
		}
	}

	public boolean isMirrored(boolean isSecondary) {
		if (isSecondary) {
			return secondarySnapshot.mirrored;
		} else {
			return primarySnapshot.mirrored;
		}
	}

	public double getScaleX(boolean isSecondary) {
		if (isSecondary) {
			return secondarySnapshot.scaleX;
		} else {
			return primarySnapshot.scaleX;
		}
	}

	public double getScaleY(boolean isSecondary) {
		if (isSecondary) {
			return secondarySnapshot.scaleY;
		} else {
			return primarySnapshot.scaleY;
		}
	}

	/**
	 * Maps the level by exact match: 100 gives 1, 102 gives 1.5 and 104 gives 2. Every other
	 * value, including the 0 of a fresh snapshot, gives 3.
	 */
	public float getZoomFactor(boolean isSecondary) {
		int zoomLevel;
		if (isSecondary) {
			zoomLevel = secondarySnapshot.zoomLevel;
		} else {
			zoomLevel = primarySnapshot.zoomLevel;
		}

		if (zoomLevel == 100) {
			return 1;
		} else if (zoomLevel == 102) {
			return 1.5f;
		} else if (zoomLevel == 104) {
			return 2.0f;
		} else {
			return 3.0f;
		}
	}
}
