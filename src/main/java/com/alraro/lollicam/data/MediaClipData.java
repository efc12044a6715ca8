/*
 * One recorded clip: a duration, -1 while open, and an optional music start time and file paths,
 * which the getters normalize for clips without music.
 */
package com.alraro.lollicam.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.alraro.lollicam.json.JsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class MediaClipData implements Parcelable {

	private long duration = -1;
	private int musicStartTime = -1;
	private final List<String> musicFilePaths = new ArrayList<>();
	
	private MediaClipData(long duration, int musicStartTime, @NonNull String musicFilePath) {
		this.duration = duration;
		this.musicStartTime = musicStartTime;
		// An empty path is not stored, so a clip can have a start time but no path.
		if (musicFilePath.length() > 0) {
			musicFilePaths.add(musicFilePath);
		}
	}
	
	/**
	 * Reads the duration, the start time, a count, and then that many strings, matching
	 * writeToParcel.
	 */
	private MediaClipData(Parcel in) {
		duration = in.readLong();
		musicStartTime = in.readInt();
		musicFilePaths.clear();
		final int count = in.readInt();
		for(int i=0; i<count; ++i) {
			musicFilePaths.add(in.readString());
		}
	}

	public MediaClipData(int musicStartTime, @NonNull String musicFilePath) {
		this(-1, musicStartTime, musicFilePath);
	}

	/**
	 * Uses the getters, so a clip without music is written with MusicStartTime 0. Two paths give
	 * MusicFileSize 2 plus MusicFilePath_0 and MusicFilePath_1.
	 */
	public static JsonBuilder toJson(MediaClipData clipData) {
		final JsonBuilder root = new JsonBuilder();
		root.put("ClipTime", clipData.getDuration());
		root.put("MusicStartTime", clipData.getMusicStartTime());

		final List<String> paths = clipData.getMusicFilePaths();
		root.put("MusicFileSize", paths.size());
		for (int i = 0; i < paths.size(); i++) {
			root.put("MusicFilePath_" + i, paths.get(i));
		}

		return root;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getDuration() {
		return duration;
	}
	
	public int getMusicStartTime() {
		// Returns 0 unless the start time is non-negative and at least one path is stored; for
		// example, start 1200 with no path gives 0.
		if (musicStartTime >= 0 && musicFilePaths.size() > 0) {
			return musicStartTime;
		} else {
			return 0;
		}
	}
	
	@NonNull
	public List<String> getMusicFilePaths() {
		// With a negative start time a fresh empty list is returned; otherwise the stored list
		// itself.
		if (musicStartTime >= 0) {
			return musicFilePaths;
		} else {
			return new ArrayList<String>();
		}
	}
	
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(duration);
		out.writeInt(musicStartTime);
		out.writeInt(musicFilePaths.size());
		for(String path : musicFilePaths) {
			out.writeString(path);
		}
	}
	
	public static final Creator<MediaClipData> CREATOR = new Creator<MediaClipData>() {
		@Override
		public MediaClipData createFromParcel(Parcel in) {
			return new MediaClipData(in);
		}

		@Override
		public MediaClipData[] newArray(int size) {
			return new MediaClipData[size];
		}
  	};
}
