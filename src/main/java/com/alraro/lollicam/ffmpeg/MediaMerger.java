/*
 * Java front end to a native routine that writes an MP4 from one or more source files and an audio
 * file path. Both public methods return false without calling it when the export path or the
 * source is null; otherwise they return the native result. The audio path is not null-checked.
 */
package com.alraro.lollicam.ffmpeg;

public class MediaMerger
{
	private native boolean makeMp4File( String export, String[] srcFile, String audioFile, int frameRate, boolean bSynth, float inputFPS);

	private native void cancelTask();

	public boolean mergeToMp4( String export, String srcFile, String audioFile, int frameRate, float inputFPS )
	{
		boolean ret = false;
		
		if(( export != null )&&( srcFile != null ))
		{
			// Wraps the single source in a one-element array and always passes bSynth as false.
			String[] src = new String[1];
			src[0] = srcFile;
			
			ret = this.makeMp4File( export, src, audioFile, frameRate, false, inputFPS);
		}
		return ret;
	}
	
	public boolean mergeToMp4Files( String export, String[] srcFiles, String audioFile, int frameRate, boolean bSynth, float inputFPS )
	{
		boolean ret = false;
		
		if(( export != null )&&( srcFiles != null ))
		{
			ret = this.makeMp4File( export, srcFiles, audioFile, frameRate, bSynth, inputFPS);
		}
		return ret;
	}
}
