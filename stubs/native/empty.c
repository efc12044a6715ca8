/*
 * Stand-in for the FFmpeg and LAME libraries the app bundles (libmp3lame, libavutil-54,
 * libswresample-1, libswscale-3, libavcodec-56, libavformat-56, libavfilter-5). SavingAsyncTask
 * only loads them, for the app's own native code to link against; no Java method is bound to
 * them. Each is built from this file as an empty library. The FFmpeg work itself is done by the
 * ffmpeg executable (see the raw ffmpeg resources).
 */
