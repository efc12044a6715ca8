/*
 * Holds the state of one capture session and carries it between components as a Parcelable: output
 * paths, speed, orientation, location, caption, save type, shutter mode, preview size and the
 * recorded clips. addClip opens a clip with duration -1 and updateLastClipDuration closes it.
 * Clips are undone from the end, and totalDuration keeps the sum of the closed clips.
 * writeToParcel and the Parcel constructor must write and read the fields in the same order.
 */
package com.alraro.lollicam.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.alraro.lollicam.LollicamConstant;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.sensor.OrientationSensor;

import java.util.ArrayList;
import java.util.List;

public class LollicamVideoData implements Parcelable {

	private String outputPath;
	private String tempPath;
	private float speed;
	private boolean reverse;
	private float aspectRatio;
	private int orientation;
	private double[] location;
	private String caption;
	private boolean audioEnabled;
	private SaveType saveType;
	private int shutterMode;
	private int previewWidth, previewHeight;

	/**
	 * needsSave, watermarked, reverse, clipBuffer and totalDuration are not written to the parcel.
	 * totalDuration is rebuilt from the clips, and the others come back at their defaults.
	 */
	private boolean needsSave;
	private boolean watermarked;
	private List<MediaClipData> clips;
	private List<MediaClipData> clipBuffer;
	private long totalDuration;

	private String label;

	/**
	 * Each value equals its ordinal, and parcelling relies on this: the value is written and read
	 * back through values()[...]. For example, GIF is written as 3, and values()[3] is GIF.
	 */
	public enum SaveType {
		NONE(0), IMAGE(1), GIF_VIDEO(2), GIF(3), VIDEO(4);

		SaveType(int v) {
			value = v;
		}

		private final int value;
	}

	public LollicamVideoData() {
		clips = new ArrayList<>();
		clipBuffer = new ArrayList<>();
		outputPath = null;
		tempPath = null;
		totalDuration = 0;
		needsSave = false;
		aspectRatio = 1.333333343f;
		orientation = OrientationSensor.ScreenOrientation.PORTRAIT.value;
		speed = 1f;
		// location starts as {0, 0}, which is what gets parcelled when no fix was ever given.
		location = new double[2];
		caption = null;
		audioEnabled = false;
		watermarked = false;
		saveType = SaveType.NONE;
		// shutterMode is kept as an ordinal; getShutterMode turns it back with values()[...].
		shutterMode = LollicamConstant.ShutterMode.NORMAL.ordinal();
		previewWidth = 0;
		previewHeight = 0;
	}

	/**
	 * Defaults are set first, then overwritten in the exact order writeToParcel wrote them.
	 */
	private LollicamVideoData(Parcel in) {
		clips = new ArrayList<>();
		clipBuffer = new ArrayList<>();
		needsSave = false;
		aspectRatio = 1.333333343f;
		orientation = OrientationSensor.ScreenOrientation.PORTRAIT.value;
		speed = 1f;
		location = new double[2];
		caption = null;
		audioEnabled = false;
		watermarked = false;
		saveType = SaveType.NONE;
		shutterMode = LollicamConstant.ShutterMode.NORMAL.ordinal();
		previewWidth = 0;
		previewHeight = 0;
		
		outputPath = in.readString();
		tempPath = in.readString();
		speed = in.readFloat();
		aspectRatio = in.readFloat();
		orientation = in.readInt();
		location[0] = in.readDouble();
		location[1] = in.readDouble();
		caption = in.readString();
		audioEnabled = (in.readInt() > 0);
		saveType = SaveType.values()[in.readInt()];
		shutterMode = in.readInt();
		previewWidth = in.readInt();
		previewHeight = in.readInt();
		label = in.readString();

		try {
			// the array comes back as Parcelable[], so each element is cast on its own
			Parcelable[] clipDataArray = in.readParcelableArray(MediaClipData.class.getClassLoader());
			for (Parcelable clipData : clipDataArray) {
				clips.add((MediaClipData) clipData);
			}
		} catch (ClassCastException e) {
			SLLog.logWarningWithTrace(getClass().getSimpleName(), "ClipDataList has nothing.", e);
			clips.clear();
		}

		// The total is not parcelled; it is the sum of the closed clips, as updateLastClipDuration
		// built it, so undo after the round trip takes the right amount off.
		totalDuration = 0;
		for (MediaClipData clip : clips) {
			if (clip.getDuration() > 0) {
				totalDuration += clip.getDuration();
			}
		}
	}

	public void setPreviewSize(int width, int height) {
		previewWidth = width;
		previewHeight = height;
	}

	/**
	 * Clears the clips and the total and resets speed, save type, audio, watermark, paths and
	 * caption. Orientation, location, shutter mode, preview size, label and clipBuffer keep their
	 * values.
	 */
	public void reset() {
		clips.clear();
		totalDuration = 0;
		speed = 1f;
		saveType = SaveType.NONE;
		audioEnabled = false;
		watermarked = false;

		tempPath = null;
		outputPath = null;

		caption = null;
		audioEnabled = false;
	}

	public String getOutputPath() {
		return outputPath;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public void setTempPath(String tempPath) {
		this.tempPath = tempPath;
	}

	public String getTempPath() {
		return tempPath;
	}

	public void undoLastClip() {
		removeLastClip();
	}
	
	/**
	 * An empty music path adds no path, leaving the clip without music.
	 */
	public void addClip(int musicStart, @NonNull String musicFilePath) {
		clips.add(new MediaClipData(musicStart, musicFilePath));
	}
	
	public int getClipCount() {
		return clips.size();
	}
	
	public long getTotalDuration() {
		return totalDuration;
	}

	/**
	 * Only an open last clip (duration -1) is touched: a positive duration closes it and adds to
	 * the total, while zero or less discards it. Example: closed clips of 1500 and 2000 give 3500,
	 * and undo then takes 2000 off. A last clip that is already closed is left alone.
	 */
	public void updateLastClipDuration(long duration) {
		if (clips.size() > 0) {
			MediaClipData lastClip = clips.get(clips.size() - 1);
			if (duration > 0 && lastClip.getDuration() == -1) {
				clips.get(clips.size() - 1).setDuration(duration);
				totalDuration += duration;
			} else if (duration <= 0 && lastClip.getDuration() == -1) {
				clips.remove(lastClip);
			}
		}
	}

	/**
	 * Takes the removed clip's duration off the running total. A clip still open (-1) was never
	 * added to it.
	 */
	private void removeLastClip() {
		if (clips.size() > 0) {
			MediaClipData lastClip = clips.remove(clips.size() - 1);
			if (lastClip.getDuration() > 0) {
				totalDuration -= lastClip.getDuration();
			}
		}
	}

	/**
	 * Returns the live list; changes made through it bypass totalDuration.
	 */
	public List<MediaClipData> getClips() {
		return clips;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getOrientation() {
		return this.orientation;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getSpeed() {
		return speed;
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	public void clearNeedsSave() {
		needsSave = false;
	}
	
	/**
	 * Or-ing means a true sticks until clearNeedsSave; passing false changes nothing.
	 */
	public void markNeedsSave(boolean afterCleared) {
		needsSave |= afterCleared;
	}
	
	public boolean isNeedsSave() {
		return needsSave;
	}
	
	public float getAspectRatio() {
		return aspectRatio;
	}

	public void updateLocation(Location loc) {
		if (loc != null) {
			setLocation(new double[] { loc.getLatitude(), loc.getLongitude() });
		}
	}

	/**
	 * Arrays other than length 2 are ignored, so location always holds two values.
	 */
	private void setLocation(double[] location) {
		if (location != null && location.length == 2) {
			this.location = location;
		}
	}

	/**
	 * Returns the internal array, so writes by a caller change the stored location.
	 */
	public double[] getLocation() {
		return location;
	}

	public void setAudioEnabled(boolean audioEnabled) {
		this.audioEnabled = audioEnabled;
	}

	public boolean isAudioEnabled() {
		return audioEnabled;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setSaveType(SaveType saveType) {
		this.saveType = saveType;
	}

	public SaveType getSaveType() {
		return this.saveType;
	}

	/**
	 * Returns the caption set through setCaption.
	 */
	public String getExtra() {
		return caption;
	}

	public boolean isWatermarked() {
		return watermarked;
	}

	public void setWatermarked(boolean watermarked) {
		this.watermarked = watermarked;
	}

	public void setShutterMode(LollicamConstant.ShutterMode mode) {
		shutterMode =  mode.ordinal();
	}

	public int getPreviewWidth() {
		return previewWidth;
	}

	public int getPreviewHeight() {
		return previewHeight;
	}

	public LollicamConstant.ShutterMode getShutterMode() {
		return LollicamConstant.ShutterMode.values()[shutterMode];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(outputPath);
		dest.writeString(tempPath);
		dest.writeFloat(speed);
		dest.writeFloat(aspectRatio);
		dest.writeInt(orientation);
		dest.writeDouble(location[0]);
		dest.writeDouble(location[1]);
		dest.writeString(caption);
		dest.writeInt(audioEnabled ? 1 : 0);
		dest.writeInt(saveType.value);
		dest.writeInt(shutterMode);
		dest.writeInt(previewWidth);
		dest.writeInt(previewHeight);
		dest.writeString(label);
		
		// The clips are copied into an array so writeParcelableArray can write them.
		MediaClipData[] clipDataArray = new MediaClipData[clips.size()];
		clips.toArray(clipDataArray);

		dest.writeParcelableArray(clipDataArray, 0);
	}
	
	public static final Creator<LollicamVideoData> CREATOR = new Creator<LollicamVideoData>() {
		@Override
		public LollicamVideoData createFromParcel(Parcel in) {
			return new LollicamVideoData(in);
		}

		@Override
		public LollicamVideoData[] newArray(int size) {
			return new LollicamVideoData[size];
		}
  	};
}
