/*
 * Saves a finished capture in the background and reports the resulting path, or null, to a
 * SavingCallback after the task finishes. saveData picks a pipeline by save type. Photos are
 * optionally watermarked in native code and then moved. Videos are built from per-clip temp files
 * in the app files directory: they are optionally mixed with music, speed-changed or rotated
 * through ffmpeg commands, and then moved to the output path or turned into a GIF. Each successful
 * video is handed to updateVideoDb, which makes its thumbnail and notifies MediaManager.
 */
package com.alraro.lollicam.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.data.MediaClipData;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.ffmpeg.FfmpegMediaCommands;
import com.alraro.lollicam.ffmpeg.MediaMerger;
import com.alraro.lollicam.video.VideoSpeedEditor;
import com.alraro.lollicam.media.MediaIndex;
import com.alraro.lollicam.media.MediaManager;
import com.alraro.lollicam.media.MediaMetadataManager;
import com.alraro.lollicam.sensor.OrientationSensor;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.utils.MediaScannerHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SavingAsyncTask extends AsyncTask<LollicamVideoData, Void, String> {
	public interface SavingCallback {
		/**
		 * On save complete.
		 *
		 * @param savedFile path of saved file or null
		 */
		void onSaveComplete(@Nullable String savedFile);
	}

	private static final String TAG = "SavingAsyncTask";
	/**
	 * Set at the start of saveData and used only to log the elapsed milliseconds.
	 */
	private long startTime;
	private Context context = null;
	@NonNull private final SavingCallback callback;

	static {
		// Native libraries load once, when the class initializes, so the native addWatermark can
		// be called; a missing library makes class loading fail with UnsatisfiedLinkError.
		System.loadLibrary("mp3lame");

		System.loadLibrary("avutil-54");
		System.loadLibrary("swresample-1");
		System.loadLibrary("swscale-3");
		System.loadLibrary("avcodec-56");
		System.loadLibrary("avformat-56");
		System.loadLibrary("avfilter-5");
	}

	public SavingAsyncTask(Context context, @NonNull SavingCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(LollicamVideoData... data) {
		return saveData(data);
	}

	@Override
	protected void onPostExecute(String file) {
		// onPostExecute runs on the main thread, so the callback receives the path from
		// doInBackground there.
		notifyCallback(file);
	}

	protected String saveData(LollicamVideoData... data) {
		// Only data[0] is used and any further arguments are ignored; an empty array throws
		// ArrayIndexOutOfBoundsException.
		FileUtils.init(context);
		startTime = System.currentTimeMillis();
		SLLog.logDebug(TAG, "save start " + data[0].getSaveType());

		String path;
		if (data[0].getSaveType().equals(LollicamVideoData.SaveType.IMAGE)) {
			path = savePhoto(data[0]);
		} else if (data[0].getSaveType().equals(LollicamVideoData.SaveType.GIF_VIDEO)) {
			// GIF_VIDEO and GIF both take the merger path with isAlbum true and differ only inside
			// saveVideoWithMerger.
			path = saveVideoWithMerger(data[0], true);
		} else if (data[0].getSaveType().equals(LollicamVideoData.SaveType.GIF)) {
			path = saveVideoWithMerger(data[0], true);
		} else {
			// Any other save type is a plain video: with the high-quality preference it goes
			// through saveVideo, otherwise through the merger path without the album flag.
			if (AppPreferences.getInstance(context).canUseHighVideoQuality()) {
				path = saveVideo(data[0], false);
			} else {
				path = saveVideoWithMerger(data[0], false);
			}
		}
		SLLog.logDebug(TAG, "save elapsed " + (System.currentTimeMillis() - startTime));
		return path;
	}

	protected void notifyCallback(String file) {
		if (callback != null) {
			callback.onSaveComplete(file);
		}
	}

	private String savePhoto(LollicamVideoData data) {
		if (SLConfig.isLoggingEnabled()) {
			SLLog.logDebug(TAG, "savePhoto");
		}

		// The still picture is expected at picFile0.jpg in the files directory, and it ends up at
		// the temp path either watermarked or moved unchanged.
		String sourcePath = FileUtils.getFilesDir() + "/picFile0.jpg";
		if (data.getExtra() != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode reads the size without loading pixels; the longer side over 720
			// gives the watermark scale, so 1440x1080 gives 2.0.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(sourcePath, options);
			int size = (options.outWidth > options.outHeight) ? options.outWidth : options.outHeight;
			float scale = (float) size / 720.0f;
			// If the native watermark fails, the unmarked picture is moved instead, so a file
			// still exists at the temp path.
			if (!addWatermark(sourcePath, data.getExtra(), data.getTempPath(), scale)) {
				FileUtils.moveFile(sourcePath, data.getTempPath(), false);
			}
		} else {
			FileUtils.moveFile(sourcePath, data.getTempPath(), false);
		}
		MediaManager.getInstance().onPictureSaved(data.getTempPath(), data.getLocation());

		return data.getTempPath();
	}

	/**
	 * Save video using MediaCodec.
	 *
	 * @param data LollicamVideoData
	 * @param isAlbum album video
     * @return video path
     */
	private String saveVideo(LollicamVideoData data, boolean isAlbum) {
		// A null output path skips all work and returns null.
		final String path = data.getOutputPath();
		if (path != null) {
            int orientation = data.getOrientation();
            data.getOrientation();
            float speed = data.getSpeed();
            // saveData calls this only for types other than IMAGE, GIF and GIF_VIDEO, so on that
            // path convertGif is false and the source and target both equal the output path.
            boolean convertGif = data.getSaveType().equals(LollicamVideoData.SaveType.GIF_VIDEO)
                    || data.getSaveType().equals(LollicamVideoData.SaveType.GIF);
            boolean mute = !data.isAudioEnabled();
            data.isWatermarked();
            String strWatermarkId = data.getExtra();
            if (data.getSaveType().equals(LollicamVideoData.SaveType.GIF)) {
                speed = 1.0f;
            }
            if (SLConfig.isLoggingEnabled()) {
                SLLog.logDebug(TAG, "saveVideoUsingMediaCodec " + speed);
            }

            String sourcePath;
            String targetPath;
			File file = new File(path);
            if (convertGif) {
				// Drops a four-character extension: output /x/clip.mp4 gives source
				// <thumbnails>/clip_thumb.mp4 and target /x/clip.gif.
				sourcePath = FileUtils.getThumbnailsDir(context) + "/" + file.getName().substring(0, file.getName().length() - 4) + "_thumb.mp4";
                targetPath = path.substring(0, path.length() - 4) + ".gif";
            } else {
				sourcePath = path;
                targetPath = path;
			}

			FfmpegMediaCommands ffmpeg = new FfmpegMediaCommands(context, 0);

			// merge encoded files
			String[] encodedData = new String[data.getClipCount()];

			// Audio is kept only when recording sound was enabled and no GIF is being produced.
			boolean isSaveSound = !mute & !convertGif;

			// Each clip i must already exist as encoded_video_i.mp4 in the files directory; these
			// inputs are kept, and only the files derived from them are removed.
			for (int i = 0; i < data.getClipCount(); i++) {
				String tempEncodedData = FileUtils.getFilesDir() + "/encoded_video_" + i + ".mp4";
				encodedData[i] = tempEncodedData;
				// With sound, each clip gets its microphone recording laid under it (merged_i.mp4,
				// removed after the concat below).
				if (isSaveSound) {
					encodedData[i] = mergeAudioClip(ffmpeg, tempEncodedData, data.getClips().get(i), i);
				}
			}

			String recordedVideo = FileUtils.getFilesDir() + "/merged_recorded.mp4";

			if (SLConfig.isLoggingEnabled()) {
				SLLog.logInfo(TAG, "merge all recorded clip");
			}
			boolean success = false;
			try {
				// Writes a concat list with one file '<path>' line per clip, then concatenates the
				// clips into merged_recorded.mp4; success depends only on this concat and on the
				// later speed edit.
				String fileListPath = FileUtils.getFilesDir() + "/concat_list.txt";
				FileOutputStream temp = new FileOutputStream(fileListPath);
				String files = "";
				for (String videoFile : encodedData) {
					files += "file '" + videoFile + "'\n";
				}
				temp.write(files.getBytes(), 0, files.getBytes().length);
				temp.close();

				FileUtils.deleteFile(recordedVideo);
				success = ffmpeg.concatCopy(fileListPath, recordedVideo);

				for (String s : encodedData) {
					// Files are told apart by their name prefix: derived per-clip files are
					// deleted, while the encoded_video_ inputs stay.
					if (s != null && !s.startsWith(FileUtils.getFilesDir() + "/encoded_video_")) {
						FileUtils.deleteFile(s);
					}
				}

				FileUtils.deleteFile(fileListPath);
			} catch (IOException e) {
				SLLog.logWarningWithTrace(TAG, "Merging clips failed.", e);
			}

			// file that is moved to the target path
			String mergedPath;
			if (isSaveSound) {
				// At speed 1 the concatenated file is used as is; otherwise video and audio are
				// split, each is changed by the same speed factor, and they are muxed back into
				// merged_recorded.mp4.
				if (speed != 1.0f) {
					String audioOnlyPath = FileUtils.getFilesDir() + "/audio_only.mp4";
					String videoOnlyPath = FileUtils.getFilesDir() + "/video_only.mp4";

					FileUtils.deleteFile(audioOnlyPath);
					FileUtils.deleteFile(videoOnlyPath);

					if (SLConfig.isLoggingEnabled()) {
						SLLog.logInfo(TAG, "remove audio " + recordedVideo + "->" + videoOnlyPath);
					}
					ffmpeg.removeAudio(recordedVideo, videoOnlyPath);
					if (SLConfig.isLoggingEnabled()) {
						SLLog.logInfo(TAG, "remove video " + recordedVideo + "->" + videoOnlyPath);
					}
					ffmpeg.extractAudio(recordedVideo, audioOnlyPath);

					String videoOnlyPathEdited = FileUtils.getFilesDir() + "/video_only_edited.mp4";
					if (SLConfig.isLoggingEnabled()) {
						SLLog.logInfo(TAG, "change video speed " + videoOnlyPath + "->" + videoOnlyPathEdited);
					}
					FileUtils.deleteFile(videoOnlyPathEdited);
					VideoSpeedEditor videoSpeedEditor = new VideoSpeedEditor();
					// Landscape orientations swap the preview dimensions, so a 1280x720 preview is
					// passed as 720x1280.
					if (orientation == OrientationSensor.ScreenOrientation.LANDSCAPE.value
							|| orientation == OrientationSensor.ScreenOrientation.REVERSED_LANDSCAPE.value) {
						videoSpeedEditor.setPreviewSize(data.getPreviewHeight(), data.getPreviewWidth());
					} else {
						videoSpeedEditor.setPreviewSize(data.getPreviewWidth(), data.getPreviewHeight());
					}
					try {
						// The watermark id is applied during the speed edit on this path.
						videoSpeedEditor.process(videoOnlyPath, videoOnlyPathEdited, true, false, strWatermarkId, speed);
					} catch (Exception e) {
						e.printStackTrace();
						// A failed speed edit clears success, so the method returns null after the
						// move below.
						success = false;
					}

					String audioOnlyPathEdited = FileUtils.getFilesDir() + "/audio_only_edited.mp4";
					if (SLConfig.isLoggingEnabled()) {
						SLLog.logInfo(TAG, "change audio speed " + audioOnlyPath + "->" + audioOnlyPathEdited);
					}
					FileUtils.deleteFile(audioOnlyPathEdited);
					ffmpeg.changeAudioTempo(audioOnlyPath, audioOnlyPathEdited, speed);

					if (SLConfig.isLoggingEnabled()) {
						SLLog.logInfo(TAG, "merge edited video & audio " + videoOnlyPathEdited + "+" + audioOnlyPathEdited + "->" + recordedVideo);
					}
					FileUtils.deleteFile(recordedVideo);
					ffmpeg.muxAudioVideo(videoOnlyPathEdited, audioOnlyPathEdited, recordedVideo);
				}
				mergedPath = recordedVideo;
			} else {
				// Without sound the audio track is stripped first, and any speed edit then works
				// from the video-only file.
				String videoOnlyPath = FileUtils.getFilesDir() + "/video_only.mp4";
				if (SLConfig.isLoggingEnabled()) {
					SLLog.logInfo(TAG, "remove audio " + recordedVideo + "->" + videoOnlyPath);
				}
                FileUtils.deleteFile(videoOnlyPath);
                ffmpeg.removeAudio(recordedVideo, videoOnlyPath);

				if (speed != 1.0f) {
					String videoOnlyPathEdited = FileUtils.getFilesDir() + "/video_only_edited.mp4";
					if (SLConfig.isLoggingEnabled()) {
						SLLog.logInfo(TAG, "change video speed " + videoOnlyPath + "->" + videoOnlyPathEdited);
					}
					FileUtils.deleteFile(videoOnlyPathEdited);
					VideoSpeedEditor videoSpeedEditor = new VideoSpeedEditor();
					if (orientation == OrientationSensor.ScreenOrientation.LANDSCAPE.value
							|| orientation == OrientationSensor.ScreenOrientation.REVERSED_LANDSCAPE.value) {
						videoSpeedEditor.setPreviewSize(data.getPreviewHeight(), data.getPreviewWidth());
					} else {
						videoSpeedEditor.setPreviewSize(data.getPreviewWidth(), data.getPreviewHeight());
					}
					try {
						videoSpeedEditor.process(videoOnlyPath, videoOnlyPathEdited, true, false, strWatermarkId, speed);
					} catch (Exception e) {
						e.printStackTrace();
						success = false;
					}

					mergedPath = videoOnlyPathEdited;
				} else {
					mergedPath = videoOnlyPath;
				}
			}

			if (SLConfig.isLoggingEnabled()) {
				SLLog.logInfo(TAG, "move " + mergedPath + "->" + targetPath);
			}
			// The move happens before success is checked.
			FileUtils.moveFile(mergedPath, targetPath, false);

            if (success) {
                // For a GIF the moved target is deleted and the GIF is extracted from the
                // thumbnail MP4; a failed extraction falls through to return null.
                if (convertGif) {
                    FileUtils.deleteFile(targetPath);
					if (ffmpeg.extractFrames(sourcePath, targetPath, -1)) {
						updateVideoDb(0, ffmpeg, targetPath, sourcePath, data.getTotalDuration(), isAlbum);
						FileUtils.deleteFile(sourcePath);

						return targetPath;
					}

                } else {
					// A plain video is recorded as type 1, and the saved file also serves as its
					// metadata source.
					updateVideoDb(1, ffmpeg, targetPath, targetPath, data.getTotalDuration(), isAlbum);

                    return targetPath;
                }
            }

		}
		return null;
	}

	/**
	 * Save video using MediaMerger.
	 *
	 * @param data LollicamVideoData
	 * @param isAlbum album video
	 * @return video path
     */
	private String saveVideoWithMerger(LollicamVideoData data, boolean isAlbum) {
		final String path = data.getOutputPath();
		if (path != null) {
			// Turns the orientation value into a rotation in degrees: PORTRAIT (3) gives 0,
			// LANDSCAPE (0) gives 270, REVERSED_PORTRAIT (1) gives 180 and REVERSED_LANDSCAPE (2)
			// gives 90.
			final int orientation = 270 - 90 * data.getOrientation();
			float speed = data.getSpeed();
			// Only GIF produces a .gif here; GIF_VIDEO keeps an MP4 but is saved without sound
			// below.
			boolean convertGif = data.getSaveType().equals(LollicamVideoData.SaveType.GIF);
            boolean mute = !data.isAudioEnabled();
			boolean effect = data.isWatermarked();
			String strWatermarkId = data.getExtra();
			float speedMerge = 1.0f;
			float speedFFmpeg = speed;
			// GIF applies the speed while merging and skips the ffmpeg speed change; other types
			// merge at normal speed and leave the speed to ffmpeg.
			if (data.getSaveType().equals(LollicamVideoData.SaveType.GIF)) {
				speedMerge = speed;
				speedFFmpeg = 1.0f;
			}

			File file = new File(path);
            String targetPath;
			String sourcePath;
            // Roles are the reverse of saveVideo: targetPath is the thumbnail MP4 that gets built
            // and sourcePath is the .gif extracted from it, so /x/clip.mp4 gives
            // <thumbnails>/clip_thumb.mp4 and /x/clip.gif.
            if (convertGif) {
				targetPath = FileUtils.getThumbnailsDir(context) + "/" + file.getName().substring(0, file.getName().length() - 4) + "_thumb.mp4";
				sourcePath = path.substring(0, path.length() - 4) + ".gif";
            } else {
				targetPath = path;
				sourcePath = path;
            }

			// With an effect, the raw video_i.bin clips are merged directly into one MP4 with the
			// watermark id, with no audio, rotation or ffmpeg speed step.
			if (effect) {
				String[] videoFiles = new String[data.getClipCount()];
				for (int i = 0; i < videoFiles.length; i++) {
					String tempData = FileUtils.getFilesDir() + "/video_" + i + ".bin";
					videoFiles[i] = tempData;
				}

				MediaMerger merger = new MediaMerger();
				if (convertGif) {
					// t and s are the same paths as targetPath and sourcePath above.
					String t = FileUtils.getThumbnailsDir(context) + "/" + file.getName().substring(0, file.getName().length() - 4) + "_thumb.mp4";
					String s = path.substring(0, path.length() - 4) + ".gif";
					if (merger.mergeToMp4Files(t, videoFiles, strWatermarkId, data.getOrientation(), true, speedMerge)) {
						FfmpegMediaCommands ffmpeg = new FfmpegMediaCommands(context, 0);
						FileUtils.deleteFile(s);
						if (ffmpeg.extractFrames(t, s, -1)) {
							updateVideoDb(0, new FfmpegMediaCommands(context, 0), s, t, data.getTotalDuration(), isAlbum);
							FileUtils.deleteFile(t);

							return s;
						}
					}
				} else {
					if (merger.mergeToMp4Files(path, videoFiles, strWatermarkId, data.getOrientation(), true, speedMerge)) {
						updateVideoDb(1, new FfmpegMediaCommands(context, 0), path, path, data.getTotalDuration(), isAlbum);

						return path;
					}
				}
			} else {
                MediaMerger merger = new MediaMerger();
                FfmpegMediaCommands ffmpeg = new FfmpegMediaCommands(context, 0);
                // merge encoded files
                String[] encodedData = new String[data.getClipCount()];

				// save with sound unless muted or saving a GIF
				boolean isSaveSound = !mute && !convertGif && !data.getSaveType().equals(LollicamVideoData.SaveType.GIF_VIDEO);
				if (SLConfig.isLoggingEnabled()) {
					SLLog.logDebug(TAG, "with sound " + isSaveSound + " mute " + mute + " convertGif " + convertGif + " " + data.getSaveType() + " " + data.getSaveType().equals(LollicamVideoData.SaveType.GIF));
				}

                // encodedData[i] stays null when video_i.bin is missing or mergeToMp4 fails.
                for (int i = 0; i < data.getClipCount(); i++) {
                    String recordedData = FileUtils.getFilesDir() + "/encoded_video_" + i + ".mp4";
					String sourceData = FileUtils.getFilesDir() + "/video_" + i + ".bin";
					if (new File(sourceData).exists()) {
						if (merger.mergeToMp4(recordedData, sourceData, strWatermarkId, data.getOrientation(), speedMerge)) {
							encodedData[i] = recordedData;
						}
					}
                }

				List<String> encodedFiles;
				// With sound, each clip is mixed with its music, and clips whose mix returns null
				// are left out of the list; without sound, the array is listed as is, including
				// any null slots.
				if (isSaveSound) {
					encodedFiles = new ArrayList<>();
					List<MediaClipData> clipDataList = data.getClips();
					for(int i = 0 ; i < clipDataList.size(); i++) {
						MediaClipData mediaClipData = clipDataList.get(i);
						String mergedFile = mergeAudioClip(ffmpeg, encodedData[i], mediaClipData, i);
						FileUtils.moveFile(mergedFile, Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + i + ".mp4", true);
						if (mergedFile != null) {
							encodedFiles.add(mergedFile);
						}
					}

				} else {
					encodedFiles = Arrays.asList(encodedData);
				}

				boolean success = false;
				try {
					String fileListPath = FileUtils.getFilesDir() + "/concat_list.txt";
                    FileOutputStream temp = new FileOutputStream(fileListPath);
                    String files = "";
					for (String videoFile : encodedFiles) {
						files += "file '" + videoFile + "'\n";
                    }
                    temp.write(files.getBytes(), 0, files.getBytes().length);
					temp.close();

					// Rotation 0 and speed 1 need no second pass, so the clips are concatenated
					// straight into targetPath. Otherwise they are first concatenated into tmp.mp4
					// and one ffmpeg pass sets both speed and rotation, using the variant that
					// keeps sound when audio is saved.
					if (speedFFmpeg != 1.0f || orientation != 0) {
						String tmpPath = FileUtils.getFilesDir() + "/tmp.mp4";
						FileUtils.deleteFile(tmpPath);
						if (ffmpeg.concatCopy(fileListPath, tmpPath)) {
							FileUtils.deleteFile(targetPath);
							if (isSaveSound) {
								success = ffmpeg.changeVideoSpeedRotate(tmpPath, targetPath, speedFFmpeg, orientation);
							} else {
								success = ffmpeg.changeVideoSpeed(tmpPath, targetPath, speedFFmpeg, orientation);
							}
						}

						// Unlike saveVideo, the encoded_video_ files are deleted here as well once
						// the concat has run.
						for (String encodedFile : encodedFiles) {
							FileUtils.deleteFile(encodedFile);
						}

						FileUtils.deleteFile(fileListPath);
						FileUtils.deleteFile(tmpPath);
					} else {
						FileUtils.deleteFile(targetPath);
						success = ffmpeg.concatCopy(fileListPath, targetPath);

						for (String encodedFile : encodedFiles) {
							FileUtils.deleteFile(encodedFile);
						}

						FileUtils.deleteFile(fileListPath);
					}
				} catch (IOException e) {
					SLLog.logWarningWithTrace(TAG, "Merging clips failed.", e);
				}

                if (success) {
					// For a GIF the .gif is extracted from the thumbnail MP4, which is deleted
					// after it has been recorded.
					if (convertGif) {
							FileUtils.deleteFile(sourcePath);
							if (ffmpeg.extractFrames(targetPath, sourcePath, -1)) {
								updateVideoDb(0, ffmpeg, sourcePath, targetPath, data.getTotalDuration(), isAlbum);
								FileUtils.deleteFile(targetPath);

								return sourcePath;
							}

					} else {
						// Returns the output path, which equals targetPath when no GIF is made.
						updateVideoDb(1, ffmpeg, path, path, data.getTotalDuration(), isAlbum);

						return path;
					}
                }
			}
		}

		return null;
	}

	/**
     * Merge small units into one clip.
     *
     * @return merged path
     */
    private String mergeAudioClip(FfmpegMediaCommands ffmpeg, String videoPath, MediaClipData data, int no) {
        // Returns videoPath unchanged when the clip has no music. Otherwise it mixes the music
        // into merged_<no>.mp4 and returns that file, or returns null when videoPath is null or
        // missing or when the ffmpeg step fails.
        List<String> musics = data.getMusicFilePaths();
        int startTime = data.getMusicStartTime();
        long length = data.getDuration();

        if (musics.size() == 0) {
            return videoPath;
        } else if (videoPath != null && new File(videoPath).exists()) {
            String music;
            if (musics.size() == 1) {
                music = musics.get(0);
            } else {
				// concat multiple audio clips.
                music = FileUtils.getFilesDir() + "/merged_a.mp3";
                ffmpeg.concatAudioFiles(musics, music);
            }

            String mergedClip = FileUtils.getFilesDir() + "/merged_" + no + ".mp4";

            FileUtils.deleteFile(mergedClip);

            boolean success = false;
            // A positive music start time goes through cutSegment with the clip duration cast to
            // int, a start of 0 is a plain mux, and a negative start runs neither command and
            // yields null.
            if (startTime > 0) {
                success = ffmpeg.cutSegment(videoPath, music, mergedClip, startTime, (int) length);
            } else if (startTime == 0) {
                success = ffmpeg.muxAudioVideo(videoPath, music, mergedClip);
            }

            // The input is deleted only when it is an intermediate file rather than an
            // encoded_video_ clip.
            if (videoPath != null && !videoPath.startsWith(FileUtils.getFilesDir() + "/encoded_video_")) {
                FileUtils.deleteFile(videoPath);
            }

            return success ? mergedClip : null;
        }

        return null;
    }

	/**
	 * Update DB
	 *
	 * @param type 1 : video 0 : gif
	 * @param path saved path
	 * @param postPath path of the media used for metadata and the gif thumbnail
	 */
	private void updateVideoDb(int type, FfmpegMediaCommands ffmpeg, String path, String postPath, long duration, boolean isAlbum) {
		// The callers here pass only 0 or 1, so this check always passes.
		if (type >= 0) {
			if (SLConfig.isLoggingEnabled()) {
				SLLog.logDebug(TAG, "updateVideo2Db " + type + " " + path + " " + duration + " " + isAlbum);
			}

			new MediaScannerHelper(context, new File(path));

			// Width and height are read from postPath, which is the thumbnail MP4 for GIFs, and
			// are passed on as mediaSize[0] and mediaSize[1].
			MediaMetadataManager metadata = new MediaMetadataManager(postPath);
			int[] mediaSize = metadata.getMediaSize();
			metadata.release();
			if (type == 1) {
				Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
				if (thumbnail != null) {
					File file = new File(path);
					// The thumbnail name drops the four-character extension and appends thumb, so
					// clip.mp4 becomes clipthumb.jpg in the thumbnails directory.
					String thumbnailFile = file.getName().substring(0, file.getName().length() - 4) + "thumb";
					String thumbnail_path = FileUtils.getThumbnailsDir(context) + "/" + thumbnailFile + ".jpg";

					FileUtils.deleteFile(thumbnail_path);
					FileUtils.saveBitmapAsJpeg(thumbnail, thumbnail_path);
					thumbnail.recycle();

					MediaManager.getInstance().onVideoSaved(type, path, thumbnail_path, mediaSize[0], mediaSize[1], duration);
					// Only this branch adds the path to MediaIndex.
					MediaIndex.getInstance().add(path);
				} else {
					if (SLConfig.isLoggingEnabled()) {
						SLLog.logWarning(TAG, "createVideoThumbnail failed");
					}

					File file = new File(path);
					String thumbnailFile = file.getName().substring(0, file.getName().length() - 4) + "thumb";
					String thumbnail_path = FileUtils.getThumbnailsDir(context) + "/" + thumbnailFile + ".gif";

					FileUtils.deleteFile(thumbnail_path);
					// If no frame thumbnail can be made, an animated .gif thumbnail is built from
					// postPath instead; album saves pass the duration and all others pass -1.
					ffmpeg.scaleAndSpeed(postPath, thumbnail_path, mediaSize[0], mediaSize[1], isAlbum ? duration : -1L);

					MediaManager.getInstance().onVideoSaved(type, path, thumbnail_path, mediaSize[0], mediaSize[1], duration);
				}

			} else {
				File file = new File(path);
				// A GIF always gets a .gif thumbnail scaled from the MP4 in postPath, so clip.gif
				// gives clipthumb.gif.
				String thumb = file.getName().substring(0, file.getName().length() - 4) + "thumb";
				String thumbnail_path = FileUtils.getThumbnailsDir(context) + "/" + thumb + ".gif";

				FileUtils.deleteFile(thumbnail_path);
				ffmpeg.scaleAndSpeed(postPath, thumbnail_path, mediaSize[0], mediaSize[1], -1L);

				MediaManager.getInstance().onVideoSaved(type, path, thumbnail_path, mediaSize[0], mediaSize[1], duration);
			}
		}
	}

	/**
	 * savePhoto passes the save data's extra as gifBin and the longer side divided by 720 as
	 * scale, and it treats false as a failure.
	 */
	private native boolean addWatermark(String source, String gifBin, String outputPath, float scale);
}
