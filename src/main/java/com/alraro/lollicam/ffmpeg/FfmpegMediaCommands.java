/*
 * Builds ffmpeg argument lists for audio and video edits and runs each synchronously through one
 * shared FfmpegExecutor, returning true only when ffmpeg exits with 0. The edits cover
 * concatenation, muxing, cutting, scaling, speed change, rotation, and frame and track extraction.
 * The executor is static and is created by the first instance, so later instances reuse that
 * binary whatever version they pass. concatAudioFiles also writes and removes a temporary list
 * file for ffmpeg's concat demuxer. The speed methods split large or small tempo factors into
 * chains of atempo filters, and formatTime turns millisecond offsets into ffmpeg's hh:mm:ss.mmm
 * form.
 */
package com.alraro.lollicam.ffmpeg;

import android.content.Context;

import com.alraro.lollicam.utils.FileUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FfmpegMediaCommands {
    /**
     * Static, so all instances share one extracted binary, and the version argument only matters
     * on the first construction.
     */
    private static FfmpegExecutor executor;

    public FfmpegMediaCommands(Context context, int version) {
        if (executor == null) {
            executor = new FfmpegExecutor(context, version);
        }
    }

    /**
     * Make a text file to contain the audio list, and concatenate the audio files
     */
    public boolean concatAudioFiles(List<String> audioList, String outAudioFile) {
        String fileListString = "";
        boolean isTxtFileCreated = false;
        FileOutputStream fos = null;
        // Fixed name, so each call overwrites the previous list; the file is removed after ffmpeg
        // exits, whether or not it succeeded.
        String txtFileName = FileUtils.getFilesDir() + "/" + "audio_concatenated_file.txt";

        try {
            for (String file : audioList) {
                // Each line takes the concat demuxer's form file '<path>', in list order, which
                // sets the playback order; for example, [a.m4a, b.m4a] gives two lines. An empty
                // list writes an empty file and leaves the outcome to ffmpeg.
                fileListString += "file '" + file + "'\n";
            }

            fos = new FileOutputStream(txtFileName);
            // Encodes the list with the platform default charset.
            fos.write(fileListString.getBytes(), 0, fileListString.getBytes().length);

            // Only reached when every write succeeded; otherwise ffmpeg is skipped and false is
            // returned.
            isTxtFileCreated = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null)  {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // execute ffmpeg
        if (isTxtFileCreated) {
            // Removed first so that a stale output cannot be mistaken for a new one if ffmpeg
            // fails before writing.
            FileUtils.deleteFile(outAudioFile);

            ArrayList<String> cmds = new ArrayList<>();
            cmds.add(executor.getBinaryPath());
            cmds.add("-f");
            cmds.add("concat");
            // The list names absolute paths, which the concat demuxer refuses unless safe is off.
            cmds.add("-safe");
            cmds.add("0");
            cmds.add("-i");
            cmds.add(txtFileName);
            cmds.add("-c");
            // Stream copy joins the inputs without re-encoding, so they need matching codecs and
            // parameters.
            cmds.add("copy");
            cmds.add("-y");
            cmds.add(outAudioFile);

            boolean ret = executor.execute3(cmds, true);

            // delete txt file
            FileUtils.deleteFile(txtFileName);

            return ret;
        }

        return false;
    }

    /**
     * Make video and audio merged
     */
    public boolean muxAudioVideo(String srcVideo, String srcAudio, String destVideo) {
        // Neither stream is re-encoded and no -map is given, so ffmpeg's default selection picks
        // one video and one audio stream across the two inputs.
        ArrayList<String> cmds = new ArrayList<>();
        cmds.add(executor.getBinaryPath());
        cmds.add("-i");
        cmds.add(srcVideo);
        cmds.add("-i");
        cmds.add(srcAudio);
        cmds.add("-acodec");
        cmds.add("copy");
        cmds.add("-vcodec");
        cmds.add("copy");
        cmds.add("-y");
        cmds.add(destVideo);

        return executor.execute3(cmds, true);
    }

    /**
     * cut media file to the requested duration
     */
    public boolean cutSegment(String srcVideo, String srcAudio, String destVideo, int startDuration, int Duration) {
        ArrayList<String> cmds = new ArrayList<>();
        cmds.add(executor.getBinaryPath());
        cmds.add("-i");
        cmds.add(srcVideo);
        // Placed before the second -i, -ss is an input option that seeks the audio input to
        // startDuration; the video input is read from its start.
        cmds.add("-ss");
        cmds.add(formatTime(startDuration));
        cmds.add("-i");
        cmds.add(srcAudio);
        // Coming after all inputs, -t limits the output length to Duration milliseconds.
        cmds.add("-t");
        cmds.add(formatTime(Duration));
        // -strict -2 lets ffmpeg use encoders it marks as experimental; here audio is re-encoded
        // to AAC while the video stream is copied.
        cmds.add("-strict");
        cmds.add("-2");
        cmds.add("-acodec");
        cmds.add("aac");
        cmds.add("-vcodec");
        cmds.add("copy");
        cmds.add("-y");
        cmds.add(destVideo);

        return executor.execute3(cmds, true);
    }

    /**
     * Works like concatAudioFiles but with a caller-supplied list file, which is neither created
     * nor deleted here.
     */
    public boolean concatCopy(String txtListFile, String destination) {
        ArrayList<String> cmds = new ArrayList<>();
        cmds.add(executor.getBinaryPath());
        cmds.add("-f");
        cmds.add("concat");
        cmds.add("-safe");
        cmds.add("0");
        cmds.add("-i");
        cmds.add(txtListFile);
        cmds.add("-c");
        cmds.add("copy");
        cmds.add("-y");
        cmds.add(destination);

        return executor.execute3(cmds, true);
    }

    public boolean scaleAndSpeed(String srcVideo, String destVideo, int xScale, int yScale, long fpsToChange) {
        ArrayList<String> cmds = new ArrayList<>();

        // fpsToChange / 1000L is integer division, done before the float division; for example,
        // 3000 gives 3F / 3 = 1.0 and 1500 gives 3F / 1 = 3.0, used as the setpts multiplier.
        float finalSpeed = 3F / (fpsToChange / 1000L);

        cmds.add(executor.getBinaryPath());
        cmds.add("-i");
        cmds.add(srcVideo);
        // -r 2 sets the output to two frames per second.
        cmds.add("-r");  //set frame rate
        cmds.add("2");
        cmds.add("-vf"); //video frame filter
        // scale=320:-1 sets the width to 320 and keeps the aspect ratio for the height. With
        // fpsToChange -1 the setpts part is left out, while 3000 gives
        // scale=320:-1,setpts=1.0*PTS.
        cmds.add("scale=320:-1" + (fpsToChange == -1 ? "" : (",setpts=" + Float.toString(finalSpeed)+ "*PTS")));
        cmds.add("-y");
        cmds.add(destVideo);

        return executor.execute3(cmds, true);
    }

    public boolean extractFrames(String srcVideo, String destDir, int rFrames) {
        ArrayList<String> cmds = new ArrayList<>();

        cmds.add(executor.getBinaryPath());
        cmds.add("-i");
        cmds.add(srcVideo);
        // A zero or negative rate leaves -r out, so ffmpeg keeps its default output rate.
        if (rFrames > 0) {
            cmds.add("-r");  //set frame rate
            cmds.add(rFrames + "");
        }
        cmds.add("-y");
        cmds.add(destDir);

        return executor.execute3(cmds, true);
    }

    /**
     * change audio speed
     */
    public boolean changeAudioTempo(String inputFile, String outFile, float tempo) {
        List<String> soxCmd = new ArrayList<>();
        List<Float> tempoList = new ArrayList<>();
        float tempoX = tempo;

        // split the tempo into a chain of factors within 0.5..2.0
        if (tempo > 2.0F) {
            // For example, 5.0 gives 2.0, 2.0, 1.25, whose product is 5.0 again.
            while( tempoX > 2.0F) {
                tempoList.add(2.0F);
                tempoX /= 2;
            }
            tempoList.add(tempoX);
        }
        else if (tempo < 0.5F) {
            // For example, 0.2 gives 0.5, 0.5, 0.8, whose product is 0.2 again.
            while( tempoX < 0.5F) {
                tempoList.add(0.5F);
                tempoX /= 0.5F;
            }
            tempoList.add(tempoX);
        }
        else {
            tempoList.add(tempo);
        }

        soxCmd.add(executor.getBinaryPath());
        soxCmd.add("-i");
        soxCmd.add(inputFile);
        soxCmd.add("-strict");
        soxCmd.add("-2");
        soxCmd.add("-b:a");
        soxCmd.add("64k");
        soxCmd.add("-filter_complex");

        // Chains the factors through labelled pads; for [2.0, 2.0, 1.25] it builds
        // [0:a]atempo=2.0[a0];[a0]atempo=2.0[a1];[a1]atempo=1.25[a2], and the last label is mapped
        // as the output.
        String filterGraph = "[0:a]";
        for (int i = 0; i < tempoList.size(); i++) {
            filterGraph += "atempo=" + tempoList.get(i) + "[a" + i + "]";

            if (i < tempoList.size() - 1) {
                filterGraph += ";";
                filterGraph += "[a" + i + "]";
            }
        }

        soxCmd.add(filterGraph);
        soxCmd.add("-map");
        soxCmd.add("[a" + (tempoList.size() - 1) + "]");
        soxCmd.add("-ar");
        // The output is resampled to 44.1 kHz mono at 64 kbit/s.
        soxCmd.add("44100");
        soxCmd.add("-ac");
        soxCmd.add("1");
        soxCmd.add("-ab");
        soxCmd.add("64k");
        soxCmd.add("-y");
        soxCmd.add(outFile);

        return executor.execute3((ArrayList<String>) soxCmd, true);
    }

    /**
     * change video speed
     */
    public boolean changeVideoSpeedRotate(String inputFile, String outFile, float tempo, int rotation) {
        List<String> ffmpegCmd = new ArrayList<>();
        List<Float> tempoList = new ArrayList<>();
        float tempoX = tempo;

        // split the tempo into a chain of factors within 0.5..2.0
        if (tempo > 2.0F) {
            while( tempoX > 2.0F) {
                tempoList.add(2.0F);
                tempoX /= 2;
            }
            tempoList.add(tempoX);
        }
        else if (tempo < 0.5F) {
            while( tempoX < 0.5F) {
                tempoList.add(0.5F);
                tempoX /= 0.5F;
            }
            tempoList.add(tempoX);
        }
        else {
            tempoList.add(tempo);
        }

        ffmpegCmd.add(executor.getBinaryPath());
        ffmpegCmd.add("-i");
        ffmpegCmd.add(inputFile);
        ffmpegCmd.add("-strict");
        ffmpegCmd.add("-2");
        ffmpegCmd.add("-b:a");
        ffmpegCmd.add("64k");
        ffmpegCmd.add("-filter_complex");

        String filterGraph;
        // The rotate filter takes radians, so 90 becomes about 1.5708; for quarter turns
        // ow=ih:oh=iw swaps the output width and height so the frame is not cropped.
        if (rotation == 0 || rotation == 180) {
            filterGraph = "[0:v]" + " rotate=" + rotation * Math.PI/180 + "[v0];";
        }
        else {
            filterGraph = "[0:v]" + " rotate=" + rotation * Math.PI / 180 + ":ow=ih:oh=iw" + "[v0];";
        }

        // Video timestamps are scaled by 1/tempo in one step, for example setpts=0.5*PTS for tempo
        // 2, while the audio uses the atempo chain, so both keep the same speed.
        filterGraph += "[v0]" + " setpts=" + 1/tempo + "*PTS[v1];";
        filterGraph += "[0:a]";
        for (int i = 0; i < tempoList.size(); i++) {
            filterGraph += "atempo=" + tempoList.get(i) + "[a" + i + "]";

            if (i < tempoList.size() - 1) {
                filterGraph += ";";
                filterGraph += "[a" + i + "]";
            }
        }

        ffmpegCmd.add(filterGraph);
        ffmpegCmd.add("-map");
        ffmpegCmd.add("[v1]");
        ffmpegCmd.add("-map");
        ffmpegCmd.add("[a" + (tempoList.size() - 1) + "]");
        ffmpegCmd.add("-vcodec");
        // Video is re-encoded as MPEG-4 at 10,000,000 bit/s, since filtering rules out stream
        // copy.
        ffmpegCmd.add("mpeg4");
        ffmpegCmd.add("-vb");
        ffmpegCmd.add(String.valueOf(10 * 1000000));
        ffmpegCmd.add("-ar");
        ffmpegCmd.add("44100");
        ffmpegCmd.add("-ac");
        ffmpegCmd.add("1");
        ffmpegCmd.add("-ab");
        ffmpegCmd.add("64k");
        ffmpegCmd.add("-y");
        ffmpegCmd.add(outFile);

        return executor.execute3((ArrayList<String>) ffmpegCmd, true);
    }

    /**
     * change video speed
     */
    public boolean changeVideoSpeed(String inputFile, String outFile, float tempo, int rotation) {
        List<String> ffmpegCmd = new ArrayList<>();

        ffmpegCmd.add(executor.getBinaryPath());
        ffmpegCmd.add("-i");
        ffmpegCmd.add(inputFile);
        ffmpegCmd.add("-filter_complex");

        String filterGraph;
        if (rotation == 0 || rotation == 180) {
            filterGraph = "[0:v]" + " rotate=" + rotation * Math.PI/180 + "[v0];";
        }
        else {
            filterGraph = "[0:v]" + " rotate=" + rotation * Math.PI / 180 + ":ow=ih:oh=iw" + "[v0];";
        }

        filterGraph += "[v0]" + " setpts=" + 1/tempo + "*PTS[v1]";

        // Only [v1] is mapped, so the output has no audio track.
        ffmpegCmd.add(filterGraph);
        ffmpegCmd.add("-map");
        ffmpegCmd.add("[v1]");
        ffmpegCmd.add("-vcodec");
        ffmpegCmd.add("mpeg4");
        ffmpegCmd.add("-vb");
        ffmpegCmd.add("10000000");
        ffmpegCmd.add("-y");
        ffmpegCmd.add(outFile);

        return executor.execute3((ArrayList<String>) ffmpegCmd, true);
    }

    /**
     * 3725500 ms gives "01:02:05.500" (hh:mm:ss.mmm), and 3050 ms gives "00:00:03.050".
     */
    private String formatTime(int msec) {
        // All arithmetic is integer and hours are not wrapped, so 100 hours or more prints more
        // than two digits.
        int hour = (int) ( msec / (60 * 60 * 1000) );
        int min = (int) ( msec - hour*(60 * 60 * 1000) ) / ( 60 * 1000 );
        int sec = (int) ( msec - hour*(60 * 60 * 1000) - min * ( 60 * 1000) ) / 1000;
        int dec = (int) ( msec - hour*(60 * 60 * 1000) - min * ( 60 * 1000) - sec * 1000 );

        return String.format(Locale.US, "%02d:%02d:%02d.%03d", hour, min, sec, dec);
    }

    /**
     * -an drops audio, while -c:v copy keeps the video stream unchanged.
     */
    public boolean removeAudio(String srcVideo, String destVideo) {
        ArrayList<String> cmds = new ArrayList<>();
        cmds.add(executor.getBinaryPath());
        cmds.add("-i");
        cmds.add(srcVideo);
        cmds.add("-c:v");
        cmds.add("copy");
        cmds.add("-an");
        cmds.add("-y");
        cmds.add(destVideo);

        return executor.execute3(cmds, true);
    }

    /**
     * -vn drops video and -c:a copy writes the audio stream unchanged, so destAudio's container
     * must accept that codec.
     */
    public boolean extractAudio(String srcVideo, String destAudio) {
        ArrayList<String> cmds = new ArrayList<>();
        cmds.add(executor.getBinaryPath());
        cmds.add("-i");
        cmds.add(srcVideo);
        cmds.add("-vn");
        cmds.add("-c:a");
        cmds.add("copy");
        cmds.add("-y");
        cmds.add(destAudio);

        return executor.execute3(cmds, true);
    }
}
