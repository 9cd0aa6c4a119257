/*
 * Builds an ffmpeg command line from the arguments of FfmpegShortVideoProcess, runs the ffmpeg
 * executable that JavaCPP's Loader provides, and turns the "time=" status lines on its standard
 * error into progress calls. The static fields are shared by every caller: callBack is set by
 * FfmpegTranscodingInit and cleared by FfmpegUninitTranscoding, and process holds the running
 * child only while run is inside it. Starting a child and interrupting one both lock the class, so
 * a stop lands either on a process that exists or on the interrupted flag that run checks before
 * starting.
 */
package com.netease.transcoding;

import com.netease.transcoding.util.LogUtil;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.javacpp.Loader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The transcoding engine: it spells the arguments out as an ffmpeg command line and runs the
 * ffmpeg program, one job at a time.
 */
public class TranscodingNative {

    /**
     * Receives the whole seconds ffmpeg reports as written so far, and as total the totalDuration
     * given to FfmpegShortVideoProcess, passed through unchanged.
     */
    public interface NativeCallBack {
        void progress(int current, int total);
    }

    /**
     * Only whole seconds are read: for "time=00:01:05.40" the groups give 0, 1 and 5, so the
     * callback gets 0 * 3600 + 1 * 60 + 5 = 65.
     */
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+)");

    private static volatile NativeCallBack callBack;
    private static volatile Process process;
    private static volatile boolean interrupted;

    public static void FfmpegTranscodingInit(NativeCallBack nativeCallBack) {
        callBack = nativeCallBack;
    }

    /**
     * Stops the running job, or the next one to start before FfmpegUninitTranscoding.
     */
    public static synchronized void FfmpegTranscodingInterrupt() {
        interrupted = true;
        // Destroying the child ends its standard error, so run's read loop stops, waitFor returns
        // a non-zero exit code, and that code is what the job returns.
        if (process != null) process.destroy();
    }

    public static synchronized void FfmpegUninitTranscoding() {
        callBack = null;
        interrupted = false;
    }

    /**
     * Returns 0 when ffmpeg succeeds. The arguments an ffmpeg command line has no place for (the
     * unused flags and paths, the format flag, the hardware and effect settings) are taken and not
     * passed on.
     */
    public static int FfmpegShortVideoProcess(boolean singleFile, String fileName,
                                              boolean multiFile, String[] fileNames, int fileCount,
                                              boolean unusedFlag1, String unusedPath1,
                                              boolean unusedFlag2, String unusedPath2, int unusedCount,
                                              boolean useAudioVolume, boolean useAudioMerge,
                                              String mixAudioPath, int loopCount, String outPath,
                                              String inputArg, String formatArg, String overwriteArg,
                                              String filterComplexArg, String filterComplex,
                                              String mapArg, String videoLabel, String audioLabel,
                                              String videoCodecArg, String encoder,
                                              String pixFmtArg, String pixFmt,
                                              String bitrateArg, String bitrate,
                                              boolean useTimeCut, String seekArg, String seekTime,
                                              String durationArg, String durationTime,
                                              int totalDuration, boolean needTranscode,
                                              boolean useHwEnc, boolean useColourAdjust,
                                              boolean hasAudio, lsVideoMediaCodec effectCodec) {
        // The options go in this order: the overwrite flag, one input per source file, the mix
        // audio inputs, the filter graph, the two stream maps, codec, pixel format and bitrate,
        // the optional seek and duration, and last the output path. Because the seek and duration
        // follow every input, ffmpeg applies them to the output.
        List<String> cmd = new ArrayList<>();
        cmd.add(overwriteArg);
        if (singleFile) {
            cmd.add(inputArg);
            cmd.add(fileName);
        } else {
            // fileCount, not the array length, sets how many inputs are added, so fileNames must
            // hold at least fileCount paths.
            for (int i = 0; i < fileCount; i++) {
                cmd.add(inputArg);
                cmd.add(fileNames[i]);
            }
        }
        // The mix audio file is added as an input loopCount times when useAudioMerge is set, so 3
        // gives three inputs of the same path; without useAudioMerge, loopCount has no effect.
        for (int i = 0; useAudioMerge && i < loopCount; i++) {
            cmd.add(inputArg);
            cmd.add(mixAudioPath);
        }
        cmd.add(filterComplexArg);
        cmd.add(filterComplex);
        cmd.add(mapArg);
        cmd.add(videoLabel);
        cmd.add(mapArg);
        cmd.add(audioLabel);
        cmd.add(videoCodecArg);
        cmd.add(encoder);
        cmd.add(pixFmtArg);
        cmd.add(pixFmt);
        cmd.add(bitrateArg);
        cmd.add(bitrate);
        if (useTimeCut) {
            cmd.add(seekArg);
            cmd.add(seekTime);
            cmd.add(durationArg);
            cmd.add(durationTime);
        }
        cmd.add(outPath);
        LogUtil.instance().i("TranscodingNative", "ffmpeg " + String.join(" ", cmd));
        return run(cmd, totalDuration);
    }

    private static int run(List<String> args, int totalDuration) {
        Process running;
        try {
            synchronized (TranscodingNative.class) {
                if (interrupted) return -1;
                // Loader.load returns the path of the ffmpeg executable, which becomes the first
                // element of the command.
                args.add(0, Loader.load(ffmpeg.class));
                // Standard output is discarded because ffmpeg writes its status and messages to
                // standard error, which is read below. Storing the child in process inside the
                // lock is what lets FfmpegTranscodingInterrupt destroy it.
                running = process = new ProcessBuilder(args).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            }
            // Closing the child's standard input gives ffmpeg end of input there at once.
            running.getOutputStream().close();
            // ffmpeg ends its status lines with \r and its messages with \n.
            StringBuilder line = new StringBuilder();
            String lastMessage = "";
            InputStream err = new BufferedInputStream(running.getErrorStream());
            // Bytes are read one at a time and cast to char, and each \r or \n ends a line; a \r\n
            // pair leaves an empty line, which the length check skips.
            for (int c = err.read(); c != -1; c = err.read()) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                Matcher m = TIME.matcher(line);
                // The field is read once, so a FfmpegUninitTranscoding between the check and the
                // call cannot null it.
                NativeCallBack cb = callBack;
                if (m.find() && cb != null) {
                    cb.progress(Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                            + Integer.parseInt(m.group(3)), totalDuration);
                } else if (line.length() > 0) {
                    lastMessage = line.toString();
                }
                line.setLength(0);
            }
            int ret = running.waitFor();
            if (ret != 0) LogUtil.instance().e("TranscodingNative", "ffmpeg exit " + ret + ": " + lastMessage);
            return ret;
        } catch (IOException | InterruptedException e) {
            LogUtil.instance().e("TranscodingNative", "ffmpeg failed", e);
            return -1;
        } finally {
            // Cleared under the lock so that a later interrupt does not destroy a finished child;
            // interrupted is left as it is.
            synchronized (TranscodingNative.class) {
                process = null;
            }
        }
    }
}
