package com.alraro.lollicam.ffmpeg;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test media made and measured with Debian's ffmpeg/ffprobe: small H.264 clips (with an AAC tone
 * when asked), MP3 tones and microphone recordings.
 */
public final class MediaFiles {

	private MediaFiles() {
	}

	/** An mp4 clip of the given length and size, with a 440 Hz AAC track when audio is set. */
	public static File clip(File out, double seconds, int width, int height, boolean audio) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i",
				"testsrc=s=" + width + "x" + height + ":r=24:d=" + seconds));
		if (audio) {
			args.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=f=440:d=" + seconds, "-c:a", "aac"));
		}
		args.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p", out.getPath()));
		run("ffmpeg", args);
		return out;
	}

	/** An mp3 tone of the given length. */
	public static File tone(File out, double seconds) throws Exception {
		run("ffmpeg", Arrays.asList("-f", "lavfi", "-i", "sine=f=660:d=" + seconds, "-c:a", "libmp3lame", out.getPath()));
		return out;
	}

	/** A tone as RecordingSession's recorder writes the microphone: AAC in ADTS, whatever the name. */
	public static File microphone(File out, double seconds) throws Exception {
		run("ffmpeg", Arrays.asList("-f", "lavfi", "-i", "sine=f=440:d=" + seconds, "-c:a", "aac", "-f", "adts", out.getPath()));
		return out;
	}

	/** Length of the file in seconds. */
	public static double duration(File file) throws Exception {
		return Double.parseDouble(probe(file, "-show_entries", "format=duration"));
	}

	/** The stream types in order, e.g. "video,audio". */
	public static String streams(File file) throws Exception {
		return probe(file, "-show_entries", "stream=codec_type").replace('\n', ',');
	}

	/** "WxH" of the first video stream. */
	public static String size(File file) throws Exception {
		return probe(file, "-select_streams", "v:0", "-show_entries", "stream=width,height", "-of", "csv=s=x:p=0");
	}

	private static String probe(File file, String... entries) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList(entries));
		if (!args.contains("-of")) {
			args.addAll(Arrays.asList("-of", "csv=p=0"));
		}
		args.add(file.getPath());
		return run("ffprobe", args);
	}

	private static String run(String program, List<String> args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(Arrays.asList(program, "-v", "error"));
		if (program.equals("ffmpeg")) {
			command.add("-y");
		}
		command.addAll(args);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		StringBuilder output = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			for (String line; (line = reader.readLine()) != null; ) {
				output.append(output.length() > 0 ? "\n" : "").append(line.trim());
			}
		}
		if (process.waitFor() != 0) {
			throw new IOException(command + " failed: " + output);
		}
		return output.toString();
	}
}
