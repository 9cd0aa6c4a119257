/*
 * Wraps a set of Android media operations behind the transcoding API. Each operation is gated on
 * the license holder being ready after init and returns an integer code that is 0 on success.
 * videoReverse decodes a clip with MediaExtractor and MediaCodec one group of frames at a time and
 * hands the frames to a VideoWriter in mirrored time order. VODProcess fills the shared
 * StringBuilder fields with FFmpeg command-line tokens and a filter-complex graph, then passes
 * them to a blocking native transcoder, which stopVODProcess can interrupt from another thread.
 * snapShot pulls frames at a fixed interval with MediaMetadataRetriever and hands each one to a
 * callback.
 */
package app.transcode;

import app.transcode.codec.reverse.ReverseBuffer;
import app.transcode.codec.reverse.VideoDecoder;
import app.transcode.codec.reverse.VideoWriter;
import app.transcode.jni.NativeFrameIndex;
import app.transcode.license.LicenseManager;
import app.transcode.util.AppUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;

import com.netease.transcoding.MediaMetadata;
import com.netease.transcoding.MediaMetadata.MetaData;
import com.netease.transcoding.TranscodingAPI;
import com.netease.transcoding.TranscodingNative;
import com.netease.transcoding.lsVideoMediaCodec;
import com.netease.transcoding.util.LogUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The argument builders, chain counters, outputPath and the effect codec are instance state that
 * VODProcess rewrites on every call, so one instance can run only one VODProcess at a time, and
 * the transcoding flag enforces that.
 */
public class TranscodingImpl extends TranscodingAPI {

    /**
     * Set once VODProcess has prepared its output file and cleared on each later return; volatile
     * so that stopVODProcess, running on another thread, sees the current value before it
     * interrupts the native transcoder.
     */
    public volatile boolean      transcoding = false;

    /**
     * Sets up the log file at INFO level and the license manager, then keeps the context, which
     * VODProcess needs before it can configure the effect codec. The result is the license
     * verification of the key; the other operations check the manager's ready flag rather than
     * this return value.
     */
    @Override
    public boolean init(Context context,String key) {
        LogUtil.instance().initLogFile(context, LogUtil.LogLevel.INFO);
        LogUtil.instance().i("TranscodingImpl", "---------------   init   ------------------ ");
        LicenseManager.Holder.INSTANCE.init(context);
        this.context = context;
        return LicenseManager.Holder.INSTANCE.verifyLicenseRes(key);
    }

    /**
     * Only drops the context; the license state is untouched, so a later VODProcess still runs but
     * skips configuring the effect codec because the context is null.
     */
    @Override
    public void unInit() {
        LogUtil.instance().i("TranscodingImpl", "---------------   unInit   ------------------ ");
        context = null;
    }

    /**
     * Returns the MetaData that a fresh MediaMetadata yields for the path; VODProcess treats a
     * null from the same call as a parse failure.
     */
    @Override
    public MetaData getMediaInfo(String filePath) {
        return new MediaMetadata().a(filePath);
    }

    /**
     * Reverses a video by decoding it group by group, where each group starts at a sync sample,
     * and writing each group's frames with timestamps mirrored against the track duration. Returns
     * 1 when unlicensed, 5 on missing parameters, 7 while another reverse runs, 6 when the output
     * file cannot be prepared, 8 when set-up fails, and 0 on success.
     */
    @Override
    public int videoReverse(VideoReversePara videoReversePara) {

        LogUtil.instance().i("TranscodingImpl", "---------------   videoReverse   ------------------ ");

        // License check comes first, so nothing is logged about the parameters and no state
        // changes when the SDK is not verified.
        if(!LicenseManager.Holder.INSTANCE.ready){
            LogUtil.instance().e("TranscodingImpl","videoReverse but not verify : ");
            return 1;
        }

        // Only nulls are rejected here; an empty input or output path passes and is caught by the
        // set-up checks below, which return 8 instead of 5.
        if(videoReversePara==null
                || videoReversePara.getFileInPath()==null
                || videoReversePara.getFileOutPath() ==null){
            LogUtil.instance().e("TranscodingImpl","videoReverse videoReversePara == null or source file == null or out file == null ");
            return 5;
        }

        // The flag is set only after the output file is prepared, so a call that fails with 5 or 6
        // never blocks the next one.
        if(reversing){
            LogUtil.instance().e("TranscodingImpl","videoReverse request cancel,videoReverse now ");
            return 7;
        }

        LogUtil.instance().i("TranscodingImpl",videoReversePara.toString());

        String outPath = videoReversePara.getFileOutPath();
        // A failure here returns 6 before reversing is set, so the flag needs no reset on this
        // path.
        if(!AppUtil.prepareOutputFile(null,outPath)){
            LogUtil.instance().e("TranscodingImpl","videoReverse create out file path failed : "+outPath);
            return 6;
        }

        // From here on, the set-up failure path clears the flag before returning 8 and the normal
        // end clears it before returning 0.
        reversing = true;

        // VideoDecoder is used as a plain holder: the extractor, writer, metadata and callback are
        // assigned directly, while initDecoder and initFrameGroups fill in the decoder, the group
        // lists and sampleTimes used by the loop below.
        VideoDecoder videoDecoder = new VideoDecoder();
        String file = videoReversePara.getFileInPath();
        TranscodingNative.NativeCallBack callBack = videoReversePara.getCallBack();
        LogUtil.instance().i("ExtractorAndDecode", "init: " + file + " outFilePath: " + outPath);
        boolean initialized;
        // Each failed check leaves initialized false, so all of them end in the shared return of 8
        // after the reversing flag is cleared.
        if(TextUtils.isEmpty(file)){
            LogUtil.instance().e("ExtractorAndDecode", "init ExtractorAndDecode error, file is empty!");
            initialized = false;
        }else{
            File inFile = new File(file);
            if(!inFile.exists()){
                LogUtil.instance().e("ExtractorAndDecode", "init ExtractorAndDecode error, file is not exists!");
                initialized = false;
            }else if(!inFile.canRead()){
                LogUtil.instance().e("ExtractorAndDecode", "init ExtractorAndDecode error, file is unable to read!");
                initialized = false;
            }else if(TextUtils.isEmpty(outPath)){
                LogUtil.instance().e("ExtractorAndDecode", "init ExtractorAndDecode error, outPath is empty!");
                initialized = false;
            }else{
                // Any exception while reading metadata, opening the extractor or preparing the
                // writer is logged and turned into initialized = false, giving the same return
                // code as a failed check.
                try {
                    videoDecoder.callBack = callBack;
                    // The metadata supplies the size, rotation, fps, bitrate and duration that
                    // configure the writer below.
                    videoDecoder.metaData = new MediaMetadata().a(file);
                    LogUtil.instance().i("ExtractorAndDecode", videoDecoder.metaData.toString());
                    videoDecoder.extractor = new MediaExtractor();
                    videoDecoder.extractor.setDataSource(file);
                    // Frame groups are built only when the decoder started; the group lists and
                    // sampleTimes that the main loop reads come from initFrameGroups.
                    initialized = videoDecoder.initDecoder();
                    if(initialized){
                        videoDecoder.initFrameGroups();
                    }
                    videoDecoder.writer = new VideoWriter(outPath, false);
                    int width = videoDecoder.metaData.width;
                    int height = videoDecoder.metaData.height;
                    // The writer gets display orientation: a 1920x1080 track tagged with rotation
                    // 90 is written as 1080x1920.
                    if(videoDecoder.metaData.rotation==90||videoDecoder.metaData.rotation==270){
                        width = videoDecoder.metaData.height;
                        height = videoDecoder.metaData.width;
                    }
                    // estimate the frame rate from the sample count when the container has none
                    if(videoDecoder.metaData.fps==0){
                        // With 300 samples and a duration of 10 000 ms, 300 / 10.0 = 30, plus 1
                        // gives 31 fps; the sum is cast to int, so fractions are dropped before
                        // the 1 is added.
                        videoDecoder.metaData.fps = (int) (videoDecoder.sampleTimes.size() / (videoDecoder.metaData.duration / 1000.0F)) + 1;
                    }
                    // The writer's size, fps and bitrate must all be set before prepare, which
                    // runs next.
                    VideoWriter writer = videoDecoder.writer;
                    writer.width = width;
                    writer.height = height;
                    writer.fps = videoDecoder.metaData.fps;
                    writer.bitrate = videoDecoder.metaData.bitrate;
                    videoDecoder.writer.prepare();
                } catch (Exception e) {
                    LogUtil.instance().e("ExtractorAndDecode", "init ExtractorAndDecode error", e);
                    initialized = false;
                }
            }
        }
        // Set-up failure clears reversing so a later call is not refused with 7, then returns 8.
        if(!initialized){
            LogUtil.instance().e("TranscodingImpl","videoReverse ExtractorAndDecode init failed");
            reversing = false;
            return 8;
        }
        

        // One outer pass per entry of groupFrameCounts; each entry is the number of frames decoded
        // after seeking to the matching groupStartTimes entry.
        int groupCount = videoDecoder.groupFrameCounts.size();
        // KEY_DURATION is in microseconds, the same unit as the extractor's sample times, so
        // duration minus a sample time mirrors that sample onto the reversed timeline.
        final long duration = videoDecoder.videoFormat.getLong(MediaFormat.KEY_DURATION);
        // Progress is reported once when a frame is decoded and again when it is written, so the
        // total is twice the sample count and outputIndex climbs towards it across both phases.
        final int totalFrameCount = videoDecoder.sampleTimes.size() * 2;
        // The microsecond base from the monotonic clock is added to every mirrored timestamp
        // handed to the writer.
        long baseTime = System.nanoTime() / 1000;
        int outputIndex = 1;
        for (int i = 0; i < groupCount; i++) {
            int currentFrameCount = videoDecoder.groupFrameCounts.get(i);
            // The frame buffer is reset and given a new entry list for every group, so each group
            // reuses the buffer from the start.
            videoDecoder.frameBuffer.reset();
            videoDecoder.frameBuffer.frames = new LinkedList<ReverseBuffer.FrameEntry>();
            // One-element arrays serve as out-parameters that the native call fills with a buffer
            // id and an offset.
            int[] index = new int[1];
            int[] pos = new int[1];
            for (int j = 0; j < currentFrameCount; j++) {
                // One FrameEntry is queued per frame of the group, carrying the buffer id and
                // offset that the native call wrote into the arrays.
                NativeFrameIndex.nextSlot(index, pos, videoDecoder.frameBuffer.nativeHandle, videoDecoder.frameBuffer.bufferHandle);
                ReverseBuffer.FrameEntry frameEntry = new ReverseBuffer.FrameEntry();
                frameEntry.bufferId = index[0];
                frameEntry.offset = pos[0];
                videoDecoder.frameBuffer.frames.add(frameEntry);
            }
            // Each group is decoded from its start time; SEEK_TO_CLOSEST_SYNC puts the extractor
            // on a sync sample, so the decoder has a key frame to start from.
            long firstFramePos = videoDecoder.groupStartTimes.get(i);
            videoDecoder.extractor.seekTo(firstFramePos, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            // The flush drops pictures still pending from the previous group; a codec that has
            // already taken an end-of-stream buffer accepts input again only after a flush, so the
            // EOF flags are cleared with it.
            videoDecoder.decoder.flush();
            videoDecoder.inputEOF = false;
            videoDecoder.outputEOF = false;
            videoDecoder.frameDecoded = false;
            List<VideoDecoder.DecodedFrame> list = new LinkedList<VideoDecoder.DecodedFrame>();
            // The groups come last first and sampleTimes runs from the latest time down, so this
            // group's timestamps stand at the front. They are taken off and removed, so the next
            // group again starts at index 0. The copy is reversed so that j counts from the
            // group's first timestamp, in the order the decoder hands the pictures out.
            List<Long> sublist = new LinkedList<Long>(videoDecoder.sampleTimes.subList(0, currentFrameCount));
            videoDecoder.sampleTimes.removeAll(sublist);
            Collections.reverse(sublist);
            // Each pass of this loop ends once exactly one output buffer has come out of the
            // decoder, whether or not it produced a DecodedFrame.
            for (int j = 0; j < currentFrameCount; j++) {
                VideoDecoder.DecodedFrame frame = videoDecoder.new DecodedFrame();
                // Every turn feeds at most one sample and polls once for output, each with a 10 ms
                // timeout, and leaves the loop only when frameDecoded is set.
                while (true) {
                    if (!videoDecoder.inputEOF) {
                        int inputIndex = videoDecoder.decoder.dequeueInputBuffer(10000L);
                        if (inputIndex >= 0) {
                            ByteBuffer inputBuffer = null;
                            // On Lollipop and later the codec hands out single input buffers;
                            // older releases take them from the getInputBuffers array.
                            if (AppUtil.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                                inputBuffer = videoDecoder.decoder.getInputBuffer(inputIndex);
                            } else {
                                inputBuffer = videoDecoder.decoder.getInputBuffers()[inputIndex];
                            }
                            assert inputBuffer != null;
                            // readSampleData returns -1 once the track has no more samples; any
                            // size of 0 or less marks input EOF, and the size is set to 0 so an
                            // empty buffer carries the end-of-stream flag.
                            int decodeSampleSize = videoDecoder.extractor.readSampleData(inputBuffer, 0);
                            if (decodeSampleSize <= 0) {
                                videoDecoder.inputEOF = true;
                                LogUtil.instance().w("ExtractorAndDecode", "decodeFrame mInputEOF: ");
                                decodeSampleSize = 0;
                            }
                            long sampleTime = videoDecoder.extractor.getSampleTime();
                            int flags = videoDecoder.extractor.getSampleFlags();

                            if (videoDecoder.inputEOF) {
                                // At EOF the sample's own flags are replaced so the decoder
                                // receives BUFFER_FLAG_END_OF_STREAM and can drain its remaining
                                // pictures.
                                flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                            }
                            videoDecoder.decoder.queueInputBuffer(inputIndex, 0, decodeSampleSize, sampleTime, flags);
                            videoDecoder.extractor.advance();
                        } else {
                            // A negative index such as a timeout only logs; the same turn still
                            // polls the output side, and the sample is fed on a later turn.
                            LogUtil.instance().w("ExtractorAndDecode", "decoder dequeue input buffer error : " + inputIndex);
                        }
                    }

                    // Stays null unless a real output buffer arrives, so status codes never add a
                    // frame to the list.
                    ReverseBuffer.FrameEntry frameEntry = null;

                    if (!videoDecoder.outputEOF) {
                        MediaCodec.BufferInfo outputBufferInfo = new MediaCodec.BufferInfo();
                        int outputBufferIndex = videoDecoder.decoder.dequeueOutputBuffer(outputBufferInfo, 10000L);
                        // Reset on every poll so that only a real output buffer ends the frame
                        // loop; format and buffer-change notices keep it polling.
                        videoDecoder.frameDecoded = false;
                        switch(outputBufferIndex) {
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                LogUtil.instance().i("ExtractorAndDecode","decode:INFO_OUTPUT_BUFFERS_CHANGED");
                                break;
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                LogUtil.instance().i("ExtractorAndDecode","decode:INFO_OUTPUT_FORMAT_CHANGED");
                                MediaFormat newFormat = videoDecoder.decoder.getOutputFormat();
                                LogUtil.instance().i("ExtractorAndDecode", "decode output new format:" + newFormat.toString());
                                break;
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                LogUtil.instance().d("ExtractorAndDecode","decode:INFO_TRY_AGAIN_LATER");
                                break;
                            default:
                                if (outputBufferIndex < 0) {
                                    LogUtil.instance().e("ExtractorAndDecode", "decoder dequeue output buffer error : " + outputBufferIndex);
                                } else {
                                    // An end-of-stream buffer is still released and counted as a
                                    // decoded frame, and outputEOF stops any further polling for
                                    // this group.
                                    if ((outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                        LogUtil.instance().w("ExtractorAndDecode", "decodeFrame mOutputEOF: ");
                                        videoDecoder.outputEOF = true;

                                    }
                                    // An empty buffer, such as a bare end-of-stream one, is
                                    // released without rendering; a buffer with data is rendered
                                    // to the codec's output surface when one is configured.
                                    boolean doRender = outputBufferInfo.size != 0;
                                    videoDecoder.decoder.releaseOutputBuffer(outputBufferIndex, doRender);
                                    videoDecoder.frameDecoded = true;
                                    // This output is paired with the next FrameEntry from the
                                    // frame buffer, whose offset and size become those of the
                                    // DecodedFrame.
                                    frameEntry = videoDecoder.frameBuffer.nextFrame();
                                }
                                break;
                        }
                    }
                    // A decoded output advances progress even when no FrameEntry was available,
                    // but only a paired output joins the list that gets written.
                    if (videoDecoder.frameDecoded) {
                        if (frameEntry != null) {
                            frame.offset = frameEntry.offset;
                            frame.size = frameEntry.size;
                            // The time is mirrored against the track duration: in a 10 000 000 µs
                            // clip, a frame at 2 000 000 µs is given 8 000 000 µs, so early source
                            // frames land late in the output.
                            frame.presentationTimeUs = duration - sublist.get(j);
                            list.add(frame);
                        }
                        if(videoDecoder.callBack!=null)
                            videoDecoder.callBack.progress(outputIndex,totalFrameCount);
                        outputIndex++;
                        // Leaving the while loop moves on to the next frame of the group, and the
                        // next pass starts again from a fresh DecodedFrame.
                        break;
                    }
                }
            }
            // Frames were collected in presentation order, earliest first. Reversing the list
            // writes the group's last frame first.
            Collections.reverse(list);
            // Mirrored times fall across the collected list, so the reversed list writes them
            // rising: frames at 8 s and 9 s of a 10 s clip get 2 s and 1 s and are written as 1 s
            // and then 2 s.
            for (VideoDecoder.DecodedFrame localFrame : list) {
                // Each frame is written from its place in the frame buffer, given by offset and
                // size, at the base clock time plus its mirrored time.
                videoDecoder.writer.writeFrame(localFrame.offset, localFrame.size,  baseTime + localFrame.presentationTimeUs);
                if(videoDecoder.callBack!=null)
                    videoDecoder.callBack.progress(outputIndex,totalFrameCount);
                outputIndex++;
            }
        }
        // The decoder is released only after every group has been written, because the extractor
        // and codec are reused across groups.
        videoDecoder.release();

        reversing = false;

        LogUtil.instance().i("TranscodingImpl","videoReverse finished");
        return 0;
    }

    //scale and change fps ||convert format
    @Override
    public int VODProcess(TranscodePara transcodePara){

        // Transcodes one file or several merged files by building FFmpeg arguments and a
        // filter-complex graph for crop, speed, scale, fade, volume and mixed audio, then runs the
        // native transcoder. Returns 1 when unlicensed, 5 on missing parameters, 7 while busy, 6
        // when the output file cannot be prepared, 8, 9 or 10 for unusable sources, 11 when the
        // size is too small or the native run fails, and 0 on success.
        LogUtil.instance().i("TranscodingImpl","---------------   VODProcess   ------------------ ");

        // Checked before the parameters, so an unlicensed call returns 1 even when the parameters
        // are also null.
        if(!LicenseManager.Holder.INSTANCE.ready){
            LogUtil.instance().e("TranscodingImpl","VODProcess but not verify : ");
            return 1;
        }

        // A source with no file paths is rejected here, which lets the code below index the first
        // path without a check.
        if(transcodePara==null
                || transcodePara.getSource()==null
                || transcodePara.getSource().getFilePaths()==null || transcodePara.getSource().getFilePaths().length==0
                || transcodePara.getOut()==null
                || transcodePara.getOut().getFilePath() ==null){
            LogUtil.instance().e("TranscodingImpl","VODProcess transcodePara == null or source file == null or out file == null ");
            return 5;
        }

        // Refuses a second transcode while the native one is still running; the builders and
        // counters below are shared and would be overwritten mid-run.
        if(transcoding){
            LogUtil.instance().e("TranscodingImpl","VODProcess request cancel,transcoding now ");
            return 7;
        }

        LogUtil.instance().i("TranscodingImpl",transcodePara.toString());

        // Every builder is an instance field that keeps its text from the previous call, so each
        // one is emptied before any graph text is appended.
        inputArgs.delete(0, inputArgs.length());
        formatArgs.delete(0, formatArgs.length());
        overwriteArgs.delete(0, overwriteArgs.length());
        filterComplexArgs.delete(0, filterComplexArgs.length());
        mapArgs.delete(0, mapArgs.length());
        videoLabel.delete(0, videoLabel.length());
        audioLabel.delete(0, audioLabel.length());
        audioOutputLabel.delete(0, audioOutputLabel.length());
        overlayName.delete(0, overlayName.length());
        cropName.delete(0, cropName.length());
        setptsName.delete(0, setptsName.length());
        atempoName.delete(0, atempoName.length());
        seekArgs.delete(0, seekArgs.length());
        seekTimeArgs.delete(0, seekTimeArgs.length());
        durationArgs.delete(0, durationArgs.length());
        durationTimeArgs.delete(0, durationTimeArgs.length());

        scaleFilter.delete(0, scaleFilter.length());
        cropFilter.delete(0, cropFilter.length());
        padFilter.delete(0, padFilter.length());

        videoFilterComplex.delete(0, videoFilterComplex.length());
        audioFilterComplex.delete(0, audioFilterComplex.length());
        filterComplex.delete(0, filterComplex.length());

        loopLabel.delete(0, loopLabel.length());
        audioOutLabel.delete(0, audioOutLabel.length());
        videoFilterGraph.delete(0, videoFilterGraph.length());
        audioFadeGraph.delete(0, audioFadeGraph.length());
        audioTempoGraph.delete(0, audioTempoGraph.length());
        videoConcatGraph.delete(0, videoConcatGraph.length());
        audioConcatGraph.delete(0, audioConcatGraph.length());

        videoCodecArgs.delete(0,videoCodecArgs.length());
        encoderArgs.delete(0,encoderArgs.length());
        pixFmtArgs.delete(0,pixFmtArgs.length());
        pixFmtValue.delete(0,pixFmtValue.length());
        bitrateArgs.delete(0,bitrateArgs.length());
        bitrateValue.delete(0,bitrateValue.length());
        // These are the fixed FFmpeg option tokens: input, format, overwrite, filter_complex and
        // map, handed to the native call as separate strings.
        inputArgs.append("-i");
        formatArgs.append("-f");
        overwriteArgs.append("-y");
        filterComplexArgs.append("-filter_complex");
        mapArgs.append("-map");
        // [v] and [aout] are the final labels a graph ends on when no later stage follows;
        // videoLabel is passed as the video map target and audioOutLabel as the audio one.
        videoLabel.append("[v]");
        audioLabel.append("[a]");
        audioOutputLabel.append("[aout]");
        overlayName.append("overlay");
        cropName.append("crop");
        setptsName.append("setpts=");
        atempoName.append("atempo=");
        seekArgs.append("-ss");
        // Seek time and cut duration stay empty unless a valid time cut fills them near the end.
        seekTimeArgs.append("");
        durationArgs.append("-t");
        durationTimeArgs.append("");
        // These filter prefixes are completed with numbers when the per-file and global stages are
        // built.
        scaleFilter.append("scale=");
        cropFilter.append("crop=");
        padFilter.append("pad=");
        videoFilterComplex.append("");
        audioFilterComplex.append("");
        filterComplex.append("");
        loopLabel.append("[aloop]");
        audioOutLabel.append("[aout]");
        videoFilterGraph.append("");
        audioFadeGraph.append("");
        audioTempoGraph.append("");
        videoConcatGraph.append("");
        audioConcatGraph.append("");
        // The encoder settings are fixed: libopenh264 with yuv420p output, and the -b:v value is
        // computed from the final size and frame rate.
        videoCodecArgs.append("-c:v");
        encoderArgs.append("libopenh264");
        pixFmtArgs.append("-pix_fmt");
        pixFmtValue.append("yuv420p");
        bitrateArgs.append("-b:v");
        bitrateValue.append("");

        // The counts are rebuilt below from the options in use and decide which stage writes a
        // numbered label and which writes the final one.
        videoChainCount = 0;
        audioChainCount = 0;

        String outPath = transcodePara.getOut().getFilePath();
        // A failure returns 6 before transcoding is set, so nothing needs to be released on this
        // path.
        if(!AppUtil.prepareOutputFile(null,outPath)){
            LogUtil.instance().e("TranscodingImpl","VODProcess create out file path failed : "+outPath);
            return 6;
        }

        // From here on, each return calls release and clears this flag, including the early
        // failures for unreadable sources or a too-small output.
        transcoding = true;
        TranSource source = transcodePara.getSource();
        // A single path takes the single-file branch, where input 0 is the source; several paths
        // are concatenated into one stream.
        boolean multiFile        = source.getFilePaths().length>1;

        // A negative fade duration is stored back as 0 so the later checks only need to test for a
        // positive value.
        if(source.getVideoFadeDuration()<0)
            source.setVideoFadeDuration(0);

        TranMixAudio tranMixAudio = transcodePara.getMixAudio();
        // returned when the transcode is cancelled or fails
        int ret = 11;
        boolean useAudioMerge = false;
        // Mixing is enabled only when the mix file parses, has an audio track and has a positive
        // mix volume; an empty path skips mixing, and a mix file that cannot be parsed ends the
        // call with 10.
        if(tranMixAudio!=null){
            String mixAudioFile = tranMixAudio.getFilePath();
            if(!TextUtils.isEmpty(mixAudioFile)){
                MetaData mixAudioMeta = new MediaMetadata().a(mixAudioFile);
                if(mixAudioMeta!=null){
                    if(tranMixAudio.getMixVolume()>0&&mixAudioMeta.hasAudio){
                        useAudioMerge = true;
                        LogUtil.instance().i("TranscodingImpl","doShortVideoProcess useAudioMerge ");
                    }
                }else{
                    LogUtil.instance().e("TranscodingImpl","doShortVideoProcess tranMixAudio source file : "+mixAudioFile+"  parse error");
                    ret = 10;
                    release();
                    transcoding = false;
                    return ret;
                }
            }
        }

        TranSpeedRate tranSpeedRate = transcodePara.getChangeSpeed();
        // A rate outside 0.5 to 2.0 is written back as 1.0, so the setpts and atempo stages built
        // later run at normal speed.
        if(tranSpeedRate!=null){
            float changeSpeedRate = tranSpeedRate.getSpeedRate();
            if(changeSpeedRate<0.5||changeSpeedRate>2.0){
                LogUtil.instance().w("TranscodingImpl","speed rate: "+changeSpeedRate+" < 0.5 or  > 2.0   so cancel tranSpeedRate");
                tranSpeedRate.setSpeedRate(1.0f);
            }
        }else{
            // With no speed object given, a default one is created so the setpts and atempo stages
            // can always read a rate.
            tranSpeedRate = new TranSpeedRate();
        }

        // Output size, fps and duration are filled in by whichever branch below matches the number
        // of sources.
        int outWidth = 0;
        int outHeight = 0;
        int fps = 0;
        int oriDuration = 0;
        List<MetaData> multiMetaData = new ArrayList<>();
        // Counts FFmpeg input indexes: after the sources are counted it holds the index of the
        // first mix-audio input, 1 for a single file and n for n merged files.
        int ffmpegStartIndex = 0;
        boolean useFade = false;

        boolean useAudioVolume = false;
        if(multiFile){
            int totalDuration = 0;
            int maxFps = 0;
            // Every file must parse and carry both video and audio; the first that does not ends
            // the call with 8 or 9 after release.
            for(int i=0;i<source.getFilePaths().length;i++){
                String sourceFile = source.getFilePaths()[i];
                MediaMetadata mediaMetadata = new MediaMetadata();
                MetaData metaData = mediaMetadata.a(sourceFile);
                if(metaData!=null){
                    LogUtil.instance().i("TranscodingImpl","parse multiFile "+i+" file: "+sourceFile);
                    LogUtil.instance().i("TranscodingImpl",metaData.toString());
                }
                else{
                    LogUtil.instance().e("TranscodingImpl","doShortVideoProcess multiFile file : "+sourceFile+"  parse error");
                    ret = 8;
                    release();
                    transcoding = false;
                    return ret;
                }
                if(!metaData.hasVideo || !metaData.hasAudio){
                    LogUtil.instance().e("TranscodingImpl","doShortVideoProcess multiFile "+i+" no video or audio"+sourceFile);
                    ret = 9;
                    release();
                    transcoding = false;
                    return ret;
                }

                // A per-file rate outside 0.5 to 2.0 is reset to 1.0 in the caller's array; a
                // valid rate shortens or lengthens the file's duration, so 10 000 ms at 2.0 counts
                // as 5000 ms.
                if(source.getChangeSpeedRates()!=null){
                    final float speedRate = source.getChangeSpeedRates()[i];
                    if(speedRate < 0.5 || speedRate > 2.0){
                        LogUtil.instance().w("TranscodingImpl", "change speed rate "+i + " is error: "+speedRate);
                        source.getChangeSpeedRates()[i] = 1.0f;
                    }else{
                        metaData.duration = (int) (metaData.duration * 1.0 / speedRate);
                        LogUtil.instance().w("TranscodingImpl", "change speed rate "+speedRate + " so reset duration: "+metaData.duration + " originDuration is: "+metaData.originDuration);
                    }
                }

                // The total is the sum of the speed-adjusted durations, and the highest per-file
                // fps becomes the output frame rate.
                totalDuration += metaData.duration;
                if(metaData.fps>maxFps)  maxFps = metaData.fps;
                // Width and height are swapped in the stored metadata itself, so the aspect-ratio
                // work below uses the displayed orientation.
                if(metaData.rotation==90||metaData.rotation==270){
                    LogUtil.instance().w("TranscodingImpl","metaData.rotation == 90 || metaData.rotation == 270  so change width and height");
                    int w = metaData.width;
                    metaData.width = metaData.height;
                    metaData.height = w;
                }

                multiMetaData.add(metaData);
            }
            oriDuration = totalDuration;
            fps = maxFps;
            // When either merge dimension is not positive, both are taken from the first file's
            // displayed size.
            if(source.getMergeWidth()<=0||source.getMergeHeight()<=0){
                source.setMergeWidth(multiMetaData.get(0).width);
                source.setMergeHeight(multiMetaData.get(0).height);

            }
            outWidth = source.getMergeWidth();
            outHeight = source.getMergeHeight();
            // Source volume applies only when a non-negative volume is set and no mix audio is
            // merged, because the merge stage sets the source volume itself.
            useAudioVolume = source.getAudioVolume()>=0&&!useAudioMerge;
            ffmpegStartIndex = 0;
        }else{
            // The single-file branch takes its size from the one source, swapping width and height
            // for rotation 90 or 270.
            MediaMetadata mediaMetadata = new MediaMetadata();
            String sourceFile = source.getFilePaths()[0];
            MetaData metaData = mediaMetadata.a(sourceFile);
            if(metaData!=null){
                LogUtil.instance().i("TranscodingImpl","parse source file: "+sourceFile);
                LogUtil.instance().i("TranscodingImpl",metaData.toString());
            }
            else{
                LogUtil.instance().e("TranscodingImpl","doShortVideoProcess single source file : "+sourceFile+"  parse error");
                ret = 8;
                release();
                transcoding = false;
                return ret;
            }
            if(!metaData.hasVideo || !metaData.hasAudio){
                LogUtil.instance().e("TranscodingImpl","doShortVideoProcess single source file no video or audio "+sourceFile);
                ret = 9;
                release();
                transcoding = false;
                return ret;
            }

            if(metaData.rotation==90||metaData.rotation==270){
                LogUtil.instance().w("TranscodingImpl","metaData.rotation == 90 || metaData.rotation == 270  so change width and height");
                outWidth = metaData.height;
                outHeight = metaData.width;
            }
            else{
                outWidth = metaData.width;
                outHeight = metaData.height;
            }

            oriDuration = metaData.duration;
            fps = metaData.fps;
            useAudioVolume = metaData.hasAudio && source.getAudioVolume()>=0&&!useAudioMerge;
            // The video graph starts from input 0's video stream, so the first global stage has no
            // leading label of its own.
            videoFilterComplex.append("[0:v]");
            // A fade is used only when it is positive and shorter than the clip; a 10 000 ms clip
            // accepts fades of 1 to 9 999 ms.
            useFade = source.getVideoFadeDuration()>0&&source.getVideoFadeDuration()<oriDuration;
            ffmpegStartIndex = 1;
        }

        TranCrop tranCrop = transcodePara.getCrop();
        boolean useCrop = false;
        // Negative offsets are clamped to 0; a crop at least as large as the frame is cancelled
        // with a log, a non-positive size is ignored silently, and an accepted crop is shifted
        // back inside the frame.
        if(tranCrop!=null){
            if(tranCrop.getX()<0)
                tranCrop.setX(0);
            if(tranCrop.getY()<0)
                tranCrop.setY(0);
            if(tranCrop.getWidth()>=outWidth || tranCrop.getHeight()>=outHeight){
                LogUtil.instance().e("TranscodingImpl","tranCrop width: "+tranCrop.getWidth()+" >= outWidth: "+outWidth+" or tranCrop height: "+tranCrop.getHeight()+" >= outHeight: "+outHeight+"  so cancel tranCrop");
            }
            else if(tranCrop.getWidth()<=0||tranCrop.getHeight()<=0){
            }
            else{
                useCrop = true;
                // A crop overhanging the frame is moved, not shrunk: with a 1280 wide frame, a 600
                // wide crop at x 800 ends at 1400, so x becomes 680.
                if(tranCrop.getWidth()+tranCrop.getX()> outWidth)
                    tranCrop.setX(outWidth-tranCrop.getWidth());
                if(tranCrop.getHeight()+tranCrop.getY()> outHeight)
                    tranCrop.setY(outHeight-tranCrop.getHeight());
                LogUtil.instance().i("TranscodingImpl","doShortVideoProcess useCrop  "+tranCrop.toString());
            }
        }

        TranScale tranScale = transcodePara.getScale();
        boolean useScale = false;
        if(tranScale!=null){
            // Only a ratio strictly between 0 and 1 is applied, so scaling can only shrink the
            // picture.
            float ratio = tranScale.getRatio();
            if(ratio<=0||ratio>=1){
                LogUtil.instance().w("TranscodingImpl","tranScale ratio = "+tranScale.getRatio()+" so cancel tranScale");
            }
            else{
                // the scale applies to the cropped picture when cropping
                int scaleBaseWidth = useCrop ? tranCrop.getWidth() : outWidth;
                int scaleBaseHeight = useCrop ? tranCrop.getHeight() : outHeight;
                // A 0.5 ratio turns 1280x720 into 640x360, or a 600x400 crop into 300x200; the
                // products are truncated to int.
                tranScale.width = (int) (scaleBaseWidth * ratio);
                tranScale.height = (int) (scaleBaseHeight * ratio);
                LogUtil.instance().i("TranscodingImpl","tranScale ratio = "+tranScale.getRatio()+" so set width = "+tranScale.width+" height = "+tranScale.height);
                useScale = true;
            }
        }


        TranTimeCut tranTimeCut = transcodePara.getTimeCut();
        int duration = oriDuration;
        boolean useTimeCut = false;

        // The start is reset to 0 when out of range, the duration to 0 when out of range, and an
        // overrunning cut is trimmed: with 10 000 ms, start 8000 and duration 5000 give a 2000 ms
        // cut.
        if(tranTimeCut!=null){
            if(tranTimeCut.getStart()<0||tranTimeCut.getStart()> oriDuration)
                tranTimeCut.setStart(0);
            if(tranTimeCut.getDuration()<0||tranTimeCut.getDuration()> oriDuration)
                tranTimeCut.setDuration(0);
            if(tranTimeCut.getStart()+ tranTimeCut.getDuration()> oriDuration)
                tranTimeCut.setDuration(oriDuration- tranTimeCut.getStart());

            // A cut is used only when its duration is still positive after clamping, and then it
            // replaces the source duration.
            if(tranTimeCut.getStart()>=0&&tranTimeCut.getDuration()> 0){
                useTimeCut = true;
                duration = tranTimeCut.getDuration();
                LogUtil.instance().i("TranscodingImpl","doShortVideoProcess useTimeCut  "+ tranTimeCut.toString());
            }
        }

        TranFilter tranFilter = transcodePara.getFilter();
        boolean useFilter = false;
        if(tranFilter!=null){
            // The filter is skipped when every value sits at its neutral setting: brightness 0,
            // contrast 1, hue 0, saturation 1 and sharpenness 0.
            if(tranFilter.getBrightness()==0&&tranFilter.getContrast()==1&&tranFilter.getHue()==0&&tranFilter.getSaturation()==1&&tranFilter.getSharpenness()==0){
            }
            else{
                useFilter = true;
                LogUtil.instance().i("TranscodingImpl","doShortVideoProcess useFilter  "+tranFilter.toString());
            }
        }

        // The final size is the scaled size when scaling, else the crop size when cropping, else
        // the displayed source size.
        if(useScale){
            outWidth = tranScale.width;
            outHeight = tranScale.height;
        }else if(useCrop){
            outWidth = tranCrop.getWidth();
            outHeight = tranCrop.getHeight();
        }

        LogUtil.instance().i("TranscodingImpl","finally outWidth = "+outWidth + " outHeight = "+outHeight);

        // The output must cover at least 176x144 = 25 344 pixels, so 160x120 = 19 200 is refused;
        // the call then returns 11 after release.
        if(outWidth*outHeight < 176*144){
            LogUtil.instance().e("TranscodingImpl","outWidth * outHeight < 176*144 so cancel transcode");
            release();
            transcoding = false;
            return ret;
        }

        TranWaterMark[] tranWaterMarks = transcodePara.getWaterMarks();
        boolean hasWaterMark = false;
        // The loop stops at the first entry missing a bitmap or with a negative start or a
        // non-positive duration; entries already handled before it stay in use.
        if(tranWaterMarks!=null&&tranWaterMarks.length>0){
            for(TranWaterMark tranWaterMark : tranWaterMarks){
                Bitmap wbitmap = tranWaterMark.getBitmap();
                if(wbitmap==null||tranWaterMark.getStart()<0||tranWaterMark.getDuration()<=0){
                    LogUtil.instance().e("TranscodingImpl","WaterMark para error bitmap:"+wbitmap+" start: "+ tranWaterMark.getStart()+" duration: "+ tranWaterMark.getDuration());
                    break;
                }else{
                    // An oversized watermark is scaled to half the output width with its aspect
                    // kept: 800x200 on a 640 wide output becomes 320x80.
                    if(wbitmap.getWidth()>outWidth||wbitmap.getHeight()>outHeight){
                        LogUtil.instance().w("TranscodingImpl", "WaterMark size is bigger than video size so scale WaterMark");
                        wbitmap = Bitmap.createScaledBitmap(wbitmap,outWidth/2,wbitmap.getHeight()*(outWidth/2)/wbitmap.getWidth(),false);
                        tranWaterMark.setBitmap(wbitmap);
                    }
                    // The pixels are copied into a byte array sized by getByteCount and kept on
                    // the watermark as bitmapBuffer until cleanup clears it.
                    final ByteBuffer buffer = ByteBuffer.allocate(wbitmap.getByteCount());
                    wbitmap.copyPixelsToBuffer(buffer);
                    tranWaterMark.bitmapBuffer = buffer.array();
                    hasWaterMark = true;
                }
            }
        }

        TranDynamicWater tranDynamicWater = transcodePara.getDynamicWater();
        boolean hasDynamicWater = false;
        // A dynamic watermark is used only with at least one frame, a non-negative start and a
        // positive duration.
        if(tranDynamicWater!=null&&tranDynamicWater.getBitmapArray()!=null&&tranDynamicWater.getBitmapArray().length>0
                                    && tranDynamicWater.getStart()>=0&&tranDynamicWater.getDuration()>0){
            tranDynamicWater.bufferArray = new ArrayList<byte[]>(tranDynamicWater.getBitmapArray().length);
            for(int i=0;i<tranDynamicWater.getBitmapArray().length;i++){
                Bitmap frameBitmap = tranDynamicWater.getBitmapArray()[i];

                // Oversized frames are scaled to half the output width and height without keeping
                // their aspect, and the caller's array slot is replaced by the scaled frame.
                if(frameBitmap.getWidth()>outWidth||frameBitmap.getHeight()>outHeight){
                    LogUtil.instance().w("TranscodingImpl", "TranDynamicWater size is bigger than video size so scale TranDynamicWater");
                    frameBitmap = Bitmap.createScaledBitmap(frameBitmap,outWidth/2,outHeight/2,false);
                    tranDynamicWater.getBitmapArray()[i] = frameBitmap;
                    LogUtil.instance().w("TranscodingImpl", "TranDynamicWater reset size width: "+frameBitmap.getWidth()+" height: "+frameBitmap.getHeight());
                }

                final ByteBuffer buffer = ByteBuffer.allocate(frameBitmap.getByteCount());
                frameBitmap.copyPixelsToBuffer(buffer);
                tranDynamicWater.bufferArray.add(buffer.array());
            }
            hasDynamicWater = true;
        }

        // An effect codec is created only when a filter or a watermark needs one, and it is
        // configured only while init's context is still held.
        if((useFilter||hasWaterMark||hasDynamicWater)&&videoEffectCodec==null)
            videoEffectCodec = new lsVideoMediaCodec();

        if(videoEffectCodec!=null&&context!=null){
            videoEffectCodec.a(context,outWidth,outHeight,useFilter);
            if(useFilter)
                videoEffectCodec.a(tranFilter.getBrightness(),tranFilter.getContrast(),tranFilter.getSaturation(),tranFilter.getHue(),tranFilter.getSharpenness());
            if(hasWaterMark){
                videoEffectCodec.a(tranWaterMarks);
            }
            if(hasDynamicWater)
                videoEffectCodec.a(tranDynamicWater);
        }

        // The chain counts list the stages each graph will contain: a concat for merged files,
        // then crop, setpts, scale and fade for video, and a merge, volume and atempo for audio.
        if(multiFile){
            videoChainCount = videoChainCount + 1;
            audioChainCount = audioChainCount + 1;
        }

        if(useCrop){
            videoChainCount = videoChainCount + 1;
        }
        // setpts is always counted because the global speed stage is always emitted, even at rate
        // 1.0.
        videoChainCount = videoChainCount + 1; //setpts
        if(useScale){
            videoChainCount = videoChainCount + 1;
        }
        if(useFade){
            videoChainCount = videoChainCount + 1;
        }

        // Merging switches off the separate volume stage, since the merge stage applies the source
        // volume itself.
        if(useAudioMerge){
            audioChainCount = audioChainCount + 1;
            useAudioVolume = false;
        }

        if(useAudioVolume)
            audioChainCount = audioChainCount + 1;
        audioChainCount = audioChainCount + 1; //atempo

        // Each index names the next stage; a stage reads [v(index-1)] or [a(index-1)] when its
        // index is above 0, and writes a numbered label only while later stages follow.
        int vChainIndex = 0;
        int aChainIndex = 0;
        // Every file is fitted to the merge size by its own scale, crop, pad, fade and setpts
        // stages, and the results are concatenated into one video stream.
        if(multiFile){
            boolean useSpeedRates = source.getChangeSpeedRates()!=null&&source.getChangeSpeedRates().length>0;
            for(int i=0;i<source.getFilePaths().length;i++){
                int scaleWidth = source.getMergeWidth();
                int scaleHeight = source.getMergeHeight();
                MetaData metaData = multiMetaData.get(i);
                // Comparing width-to-height ratios decides whether the file is fitted by width and
                // padded above and below, or fitted by height and padded at the sides.
                double srcRatio = metaData.width*1.0/metaData.height;
                double dstRatio = scaleWidth*1.0/scaleHeight;
                boolean useItemScale;
                boolean useItemCrop = false;
                boolean useItemPad;
                int cropWidth = 0;
                int cropHeight = 0;
                int cropX = 0;
                int cropY = 0;
                if(srcRatio>dstRatio){
                    // wider than the merge size: fit the width and pad above and below
                    if(metaData.height*scaleWidth%metaData.width!=0){
                        // widen until the scaled height is whole, then crop back to the merge width
                        int extra = 0;
                        // Fitting 1920x1080 into 1000x1000: 1080 * 1000 % 1920 is 960, and the
                        // first width giving a whole height is 1008, so the scale is 1008x567, the
                        // crop is 1000x567 at x 4, and the pad offset is (0, 216).
                        while(metaData.height*(scaleWidth+extra)%metaData.width!=0){
                            extra++;
                        }
                        cropWidth = scaleWidth;
                        cropX = extra/2;
                        scaleWidth = scaleWidth+extra;
                        scaleHeight = metaData.height*scaleWidth/metaData.width;
                        cropHeight = scaleHeight;
                        useItemCrop = true;
                    }else{
                        // When the division is exact no crop is needed: 1920x1080 into a 960 wide
                        // merge scales to 960x540.
                        scaleHeight = metaData.height*scaleWidth/metaData.width;
                    }
                    useItemScale = scaleWidth!=metaData.width;
                    useItemPad = true;
                }else if(srcRatio<dstRatio){
                    // narrower than the merge size: fit the height and pad left and right
                    if(metaData.width*scaleHeight%metaData.height!=0){
                        // heighten until the scaled width is whole, then crop back to the merge height
                        int extra = 0;
                        // Fitting 1080x1920 into 1000x1000 mirrors the wide case: the height grows
                        // by 8 to 1008, the width becomes 567, the crop is 567x1000 at y 4, and
                        // the pad offset is (216, 0).
                        while(metaData.width*(scaleHeight+extra)%metaData.height!=0){
                            extra++;
                        }
                        cropHeight = scaleHeight;
                        cropY = extra/2;
                        scaleHeight = scaleHeight+extra;
                        scaleWidth = metaData.width*scaleHeight/metaData.height;
                        cropWidth = scaleWidth;
                        useItemCrop = true;
                    }else{
                        scaleWidth = metaData.width*scaleHeight/metaData.height;
                    }
                    useItemScale = scaleHeight!=metaData.height;
                    useItemPad = true;
                }else{
                    // With equal ratios there is nothing to pad, and only a width that differs
                    // from the merge width needs scaling.
                    useItemScale = metaData.width*scaleHeight==metaData.height*scaleWidth&&metaData.width!=scaleWidth;
                    useItemPad = false;
                }

                // The fade is written back to the source, so once one file is too short for it,
                // the fade stays off for that file and for every later one.
                if(source.getVideoFadeDuration()>=metaData.duration){
                    LogUtil.instance().w("TranscodingImpl","VideoFadeDuration >= source file duration so reset 0");
                    source.setVideoFadeDuration(0);
                }

                // stepCount is the number of stages this file gets; each stage reads the raw input
                // or [vinner i_(step-1)] and writes [vinner i_step], except the last, which writes
                // [vout i].
                int stepCount = source.getVideoFadeDuration()>0 ? 1 : 0;
                if(useItemScale) stepCount++;
                if(useItemCrop) stepCount++;
                if(useItemPad) stepCount++;
                if(useSpeedRates) stepCount++;

                int step = 0;
                if(source.getVideoFadeDuration()>0){
                    videoFilterGraph.append("[").append(ffmpegStartIndex).append(":v]");
                    // Fade times are whole seconds and use the file's original duration: a 10 000
                    // ms file with a 1000 ms fade fades in from 0 for 1 s and out from 9 for 1 s.
                    videoFilterGraph.append("fade=t=in:st=0:d=").append(source.getVideoFadeDuration()/1000);
                    videoFilterGraph.append(":alpha=0,fade=t=out:st=").append((metaData.originDuration-source.getVideoFadeDuration())/1000);
                    videoFilterGraph.append(":d=").append(source.getVideoFadeDuration()/1000);
                    videoFilterGraph.append(":alpha=0");
                    if(stepCount-1>0){
                        videoFilterGraph.append("[vinner").append(i).append("_").append(0);
                    }else{
                        videoFilterGraph.append("[vout").append(i);
                    }
                    videoFilterGraph.append("];");
                    step = 1;
                }

                if(useItemScale){
                    if(step==0){
                        videoFilterGraph.append("[").append(ffmpegStartIndex).append(":v]");
                    }else{
                        videoFilterGraph.append("[vinner").append(i).append("_").append(step-1).append("]");
                    }
                    // The scale stage resizes to the computed size, which for a cropped file is
                    // larger than the merge size by the extra pixels.
                    videoFilterGraph.append(scaleFilter);
                    videoFilterGraph.append(scaleWidth).append("x").append(scaleHeight);
                    if(step<stepCount-1){
                        videoFilterGraph.append("[vinner").append(i).append("_").append(step);
                    }else{
                        videoFilterGraph.append("[vout").append(i);
                    }
                    videoFilterGraph.append("];");
                    step++;
                }

                if(useItemCrop){
                    if(step==0){
                        videoFilterGraph.append("[").append(ffmpegStartIndex).append(":v]");
                    }else{
                        videoFilterGraph.append("[vinner").append(i).append("_").append(step-1).append("]");
                    }
                    videoFilterGraph.append(cropFilter);
                    // The crop cuts the extra pixels from the scaled picture, split evenly: 8
                    // extra pixels give an offset of 4.
                    videoFilterGraph.append(cropWidth).append(":").append(cropHeight).append(":").append(cropX).append(":").append(cropY);
                    if(step<stepCount-1){
                        videoFilterGraph.append("[vinner").append(i).append("_").append(step);
                    }else{
                        videoFilterGraph.append("[vout").append(i);
                    }
                    videoFilterGraph.append("];");
                    step++;
                }

                if(useItemPad){
                    if(step==0){
                        videoFilterGraph.append("[").append(ffmpegStartIndex).append(":v]");
                    }else{
                        videoFilterGraph.append("[vinner").append(i).append("_").append(step-1).append("]");
                    }
                    videoFilterGraph.append(padFilter);
                    // The pad centres the picture on a black canvas of the merge size, measuring
                    // from the crop size when cropped and from the scaled size otherwise.
                    videoFilterGraph.append(source.getMergeWidth()).append(":").append(source.getMergeHeight()).append(":");
                    if(useItemCrop){
                        videoFilterGraph.append((source.getMergeWidth()-cropWidth)/2).append(":");
                        videoFilterGraph.append((source.getMergeHeight()-cropHeight)/2);
                    }else{
                        videoFilterGraph.append((source.getMergeWidth()-scaleWidth)/2).append(":");
                        videoFilterGraph.append((source.getMergeHeight()-scaleHeight)/2);
                    }
                    videoFilterGraph.append(":black");
                    if(step<stepCount-1){
                        videoFilterGraph.append("[vinner").append(i).append("_").append(step);
                    }else{
                        videoFilterGraph.append("[vout").append(i);
                    }
                    videoFilterGraph.append("];");
                    step++;
                }

                if(useSpeedRates){
                    if(step==0){
                        videoFilterGraph.append("[").append(ffmpegStartIndex).append(":v]");
                    }else{
                        videoFilterGraph.append("[vinner").append(i).append("_").append(step-1).append("]");
                    }
                    // The per-file speed becomes a timestamp factor of 1 / rate, so a rate of 2.0
                    // writes 0.5*PTS and halves the timestamps.
                    videoFilterGraph.append(setptsName);
                    float speedRate = source.getChangeSpeedRates()[i];
                    videoFilterGraph.append(1.0F/speedRate);
                    videoFilterGraph.append("*PTS");
                    if(step<stepCount-1){
                        videoFilterGraph.append("[vinner").append(i).append("_").append(step);
                    }else{
                        videoFilterGraph.append("[vout").append(i);
                    }
                    videoFilterGraph.append("];");
                }

                // A file with no fade, scale, pad or speed rate goes into concat as its raw input
                // stream.
                if(source.getVideoFadeDuration()<=0&&!useItemScale&&!useItemPad&&!useSpeedRates){
                    videoConcatGraph.append("[").append(ffmpegStartIndex).append(":v]");
                }else{
                    videoConcatGraph.append("[vout").append(ffmpegStartIndex).append("]");
                }
                // Without speed rates, each file's audio goes into the concat as its raw stream,
                // in the same order as the video.
                if(!useSpeedRates){
                    audioConcatGraph.append("[").append(i).append(":a]");
                }
                ffmpegStartIndex++;
            }
            // The concat stage lists every file's video label first and then its own count, and it
            // must stay the first video stage because the global stages read its output.
            videoConcatGraph.append("concat=n=").append(source.getFilePaths().length);

            videoFilterComplex.append(videoFilterGraph);
            videoFilterComplex.append(videoConcatGraph);
            // The concat writes [v0] when later video stages follow and the final [v] otherwise.
            videoFilterComplex.append(":v=1:a=0[v");
            if(videoChainCount-1>0) videoFilterComplex.append(0);
            videoFilterComplex.append("]");

            if(!useSpeedRates){
                audioConcatGraph.append("concat=n=").append(source.getFilePaths().length);
            }
            for(int i=0;i<source.getFilePaths().length;i++){
                // With speed rates, each file's audio runs through atempo at that file's rate into
                // [aout i], and those labels then feed the audio concat in file order.
                if(useSpeedRates){
                    float speedRate = source.getChangeSpeedRates()[i];
                    audioTempoGraph.append("[").append(i).append(":a]");
                    audioTempoGraph.append(atempoName).append(speedRate);
                    audioTempoGraph.append("[aout").append(i).append("];");
                    audioConcatGraph.append("[aout").append(i).append("]");
                }
            }
            // The audio graph follows the video graph, as it does for a single file.
            audioFilterComplex.append(";");
            audioFilterComplex.append(audioTempoGraph);
            if(useSpeedRates){
                audioConcatGraph.append("concat=n=").append(source.getFilePaths().length);
            }
            audioFilterComplex.append(audioConcatGraph);
            // The audio concat writes [a0] when more audio stages follow and the final [aout]
            // otherwise.
            audioFilterComplex.append(":v=0:a=1[a");
            if(audioChainCount-1>0){
                audioFilterComplex.append(0);
                audioFilterComplex.append("]");
            }
            else{
                audioFilterComplex.append("out]");
            }
            // Both indexes move past the concat stage, so the first global stage reads [v0] and
            // [a0].
            vChainIndex = 1;
            aChainIndex = 1;
        }

        // The global crop uses the clamped size and position from above, written as
        // crop=width:height:x:y.
        if(useCrop){
            if(vChainIndex>0)
                videoFilterComplex.append(";[v").append(vChainIndex-1).append("]");

            videoFilterComplex.append(cropName);
            videoFilterComplex.append("=");

            videoFilterComplex.append(tranCrop.getWidth());
            videoFilterComplex.append(":");
            videoFilterComplex.append(tranCrop.getHeight());
            videoFilterComplex.append(":");
            videoFilterComplex.append(tranCrop.getX());
            videoFilterComplex.append(":");
            videoFilterComplex.append(tranCrop.getY());

            videoFilterComplex.append("[v");

            if(vChainIndex<videoChainCount-1){
                videoFilterComplex.append(vChainIndex);
            }
            videoFilterComplex.append("]");
            vChainIndex++;
        }

        // The global speed stage always runs; a rate of 0.5 writes 2.0*PTS, doubling the
        // timestamps to slow the video.
        if(vChainIndex>0)
            videoFilterComplex.append(";[v").append(vChainIndex-1).append("]");
        videoFilterComplex.append(setptsName);
        videoFilterComplex.append(1.0/tranSpeedRate.getSpeedRate());
        videoFilterComplex.append("*PTS");

        videoFilterComplex.append("[v");

        if(vChainIndex<videoChainCount-1){
            videoFilterComplex.append(vChainIndex);
        }

        videoFilterComplex.append("]");
        vChainIndex++;

        // Output duration after the speed change: a 10 000 ms cut at rate 2.0 becomes 5000 ms.
        // The cut's start becomes output time the same way, for the seek and the fades.
        duration = (int) (duration * 1.0 /tranSpeedRate.getSpeedRate());
        if(useTimeCut) tranTimeCut.setStart((int) (tranTimeCut.getStart() * 1.0 /tranSpeedRate.getSpeedRate()));

        // The global scale follows setpts and resizes to the width and height derived from the
        // ratio.
        if(useScale){
            if(vChainIndex>0){
                videoFilterComplex.append(";[v").append(vChainIndex-1).append("]");
            }
            videoFilterComplex.append(this.scaleFilter);
            videoFilterComplex.append(tranScale.width);
            videoFilterComplex.append("x");
            videoFilterComplex.append(tranScale.height);

            videoFilterComplex.append("[v");
            if(vChainIndex<videoChainCount-1){
                videoFilterComplex.append(vChainIndex);
            }
            videoFilterComplex.append("]");
            vChainIndex++;
        }

        // The single-file fade follows scale, and like the other stages it writes [v] when it is
        // the last stage.
        if(useFade){
            if(vChainIndex>0){
                videoFilterComplex.append(";[v").append(vChainIndex-1).append("]");
            }

            // Fade times are whole seconds of output time. With a cut starting at 3000 ms, an
            // output duration of 5000 ms and a 1000 ms fade, the fade-in starts at 3 and the
            // fade-out at (3000 + 5000 - 1000) / 1000 = 7.
            videoFilterComplex.append("fade=t=in:st=");
            if(useTimeCut){
                videoFilterComplex.append(tranTimeCut.getStart()/1000);
            }else{
                videoFilterComplex.append("0");
            }
            // Fade lengths are whole seconds truncated from milliseconds, so a 1500 ms fade lasts
            // 1 s.
            videoFilterComplex.append(":d=").append(source.getVideoFadeDuration()/1000);
            videoFilterComplex.append(",");
            videoFilterComplex.append("fade=t=out:st=");
            if(useTimeCut){
                videoFilterComplex.append((tranTimeCut.getStart()+duration- source.getVideoFadeDuration())/1000);
            }else{
                videoFilterComplex.append((duration- source.getVideoFadeDuration())/1000);
            }
            videoFilterComplex.append(":d=").append(source.getVideoFadeDuration()/1000);


            videoFilterComplex.append("[v");
            if(vChainIndex<videoChainCount-1){
                videoFilterComplex.append(vChainIndex);
            }
            videoFilterComplex.append("]");
        }

        if(videoChainCount==0){
            videoFilterComplex.append("concat=n=1:v=1:a=0[v]");
        }else{
            // With any video stage present, useFilter is forced on so the video graph is included
            // in filterComplex and the native call receives it through its needTranscode argument.
            useFilter = true;
        }

        // A source volume outside 0 to 2 is reset to 1; the stage reads the previous audio label,
        // or input 0's audio when it is first.
        if(useAudioVolume){
            if(source.getAudioVolume()<0||source.getAudioVolume()>2){
                source.setAudioVolume(1);
            }

            if(aChainIndex>0)
                audioFilterComplex.append(";[a").append(aChainIndex-1).append("]");
            else
                audioFilterComplex.append(";[0:a]");
            audioFilterComplex.append("volume=").append(source.getAudioVolume());
            audioFilterComplex.append("[a");
            if(aChainIndex<audioChainCount-1){
                audioFilterComplex.append(aChainIndex).append("]");
            }else{
                audioFilterComplex.append("out]");
            }
            aChainIndex++;
        }

        // atempo always runs at the global rate, reading the previous audio label and writing
        // [aout] unless the merge stage follows.
        if(aChainIndex>0)
            audioFilterComplex.append(";[a").append(aChainIndex-1).append("]");
        else
            audioFilterComplex.append(";[0:a]");
        audioFilterComplex.append(atempoName);
        audioFilterComplex.append(tranSpeedRate.getSpeedRate());
        audioFilterComplex.append("[a");
        if(aChainIndex<audioChainCount-1){
            audioFilterComplex.append(aChainIndex).append("]");
        }else{
            audioFilterComplex.append("out]");
        }
        aChainIndex++;

        boolean loopMixAudio = false;
        int loopCount = 0;
        // For merging, the source audio is resampled to 44 100 Hz at the clamped source volume
        // into [ainner0], while the mix file becomes [aloop] and amix joins the two.
        if(useAudioMerge){
            if(source.getAudioVolume()<0||source.getAudioVolume()>2){
                source.setAudioVolume(1);
            }

            if(tranMixAudio.getMixVolume()<0||tranMixAudio.getMixVolume()>2){
                tranMixAudio.setMixVolume(1);
            }

            if(aChainIndex>0)
                audioFilterComplex.append(";[a").append(aChainIndex-1).append("]");
            else
                audioFilterComplex.append(";[0:a]");
            audioFilterComplex.append("aformat=sample_rates=44100,");
            audioFilterComplex.append("volume=").append(source.getAudioVolume());
            audioFilterComplex.append("[ainner0];");


            // A mix fade that is negative or longer than the output is reset to 0.
            if(tranMixAudio.getFadeDuration()<0||tranMixAudio.getFadeDuration()> duration){
                tranMixAudio.setFadeDuration(0);
            }

            MetaData mixAudioMeta = new MediaMetadata().a(tranMixAudio.getFilePath());
            // A shorter mix track is repeated: 25 000 ms of output over a 10 000 ms track gives
            // 25000 / 10000 + 1 = 3 copies, each read as its own input numbered from
            // ffmpegStartIndex.
            if(duration>mixAudioMeta.duration){
                loopMixAudio = true;
                loopCount = (duration/mixAudioMeta.duration) + 1;
                // Each copy fades in from 0 and out before its own end: a 10 000 ms track with a
                // 2000 ms fade starts fading out at 8; it is also resampled and set to the mix
                // volume.
                if(tranMixAudio.getFadeDuration()>=0){
                    audioFadeGraph.append("afade=t=in:st=0:d=");
                    audioFadeGraph.append(tranMixAudio.getFadeDuration()/1000);
                    audioFadeGraph.append(",");
                    audioFadeGraph.append("afade=t=out:st=");
                    audioFadeGraph.append((mixAudioMeta.duration- tranMixAudio.getFadeDuration())/1000);
                    audioFadeGraph.append(":d=").append(tranMixAudio.getFadeDuration()/1000);
                    audioFadeGraph.append(",");
                    audioFadeGraph.append("aformat=sample_rates=44100,");
                    audioFadeGraph.append("volume=").append(tranMixAudio.getMixVolume());
                }else{
                    tranMixAudio.setFadeDuration(0);
                }

                // The copies are labelled [ainner1] to [ainnerN] and concatenated into [aloop], so
                // the native call must receive the same loopCount to open that many inputs.
                StringBuilder mixAudioLoopLabels = new StringBuilder();
                for(int i=0;i<loopCount;i++){
                    StringBuilder mixAudioIndexLabel = new StringBuilder();
                    mixAudioIndexLabel.append("[ainner").append(i+1).append("]");
                    mixAudioLoopLabels.append(mixAudioIndexLabel.toString());
                    mixAudioLoopLabels.append(" ");

                    audioFilterComplex.append("["+(i+ffmpegStartIndex)+":a]");
                    audioFilterComplex.append(" ");
                    audioFilterComplex.append(audioFadeGraph.toString());
                    audioFilterComplex.append(mixAudioIndexLabel.toString());
                    audioFilterComplex.append(";");
                }
                audioFilterComplex.append(mixAudioLoopLabels.toString());
                audioFilterComplex.append(" concat=n=");
                audioFilterComplex.append(loopCount);
                audioFilterComplex.append(":v=0:a=1");
                audioFilterComplex.append(this.loopLabel);
            }else{
                if(tranMixAudio.getFadeDuration()>=0){
                    audioFadeGraph.append("afade=t=in:st=0:d=");
                    audioFadeGraph.append(tranMixAudio.getFadeDuration()/1000);
                    audioFadeGraph.append(",");
                    audioFadeGraph.append("afade=t=out:st=");
                    audioFadeGraph.append((mixAudioMeta.duration- tranMixAudio.getFadeDuration())/1000);
                    audioFadeGraph.append(":d=").append(tranMixAudio.getFadeDuration()/1000);
                    audioFadeGraph.append(",");
                    audioFadeGraph.append("aformat=sample_rates=44100,");
                    audioFadeGraph.append("volume=").append(tranMixAudio.getMixVolume());
                }


                // A long enough mix track is used once through a one-input concat, so it also ends
                // on [aloop] and loopCount is 1.
                StringBuilder mixAudioInputLabel = new StringBuilder();
                StringBuilder mixAudioIndexLabel = new StringBuilder();
                mixAudioInputLabel.append("[").append(ffmpegStartIndex).append(":a]");
                mixAudioIndexLabel.append("[ainner").append(1).append("]");

                audioFilterComplex.append(mixAudioInputLabel.toString());
                audioFilterComplex.append(" ");
                audioFilterComplex.append(audioFadeGraph.toString());
                audioFilterComplex.append(mixAudioIndexLabel.toString());
                audioFilterComplex.append(";");

                audioFilterComplex.append(mixAudioIndexLabel+" ").append(" concat=n=");
                audioFilterComplex.append(1);
                audioFilterComplex.append(":v=0:a=1");
                audioFilterComplex.append(this.loopLabel);
                loopCount = 1;
            }

            if(loopMixAudio)
                audioFilterComplex.append(";[ainner0]").append(this.loopLabel.toString());
            else
                audioFilterComplex.append(";[ainner0]").append("[aloop]");
            // amix takes [ainner0] first, and duration=first ends the mix with the source audio
            // even when the mix track runs longer.
            audioFilterComplex.append("amix=inputs=2");
            audioFilterComplex.append(":duration=first");
            audioFilterComplex.append(":dropout_transition=2");
            audioFilterComplex.append("[aout]");
        }else{
            if(aChainIndex==0)
                audioFilterComplex.append(";[0:a]").append("concat=n=1:v=0:a=1[aout]");
        }

        // The audio graph starts with ";", so it joins after the video graph to form the single
        // -filter_complex value.
        if(useFilter) filterComplex.append(this.videoFilterComplex);
        filterComplex.append(this.audioFilterComplex);

        // The cut start, already converted to output time, becomes hh:mm:ss: 3 725 000 ms is 3725
        // s, written 01:02:05.
        if(useTimeCut){
            int startTimeToSeconds    = tranTimeCut.getStart()/1000;
            int s    = startTimeToSeconds%60;
            int m    = startTimeToSeconds/60%60;
            int h    = startTimeToSeconds/3600;

            StringBuilder minuteText = new StringBuilder();
            StringBuilder secondText = new StringBuilder();

            if(m<10)    minuteText.append("0");
            minuteText.append(m);
            if(s<10)    secondText.append("0");
            secondText.append(s);

            String seekTime = (h<10 ? "0" : "")+h+":"+minuteText.toString()+":"+secondText.toString();

            this.seekTimeArgs.append(seekTime);
            // The cut duration after the speed change is passed in whole seconds, truncated.
            this.durationTimeArgs.append(duration/1000);

        }


        // When the source reports no frame rate, 30 fps is assumed for the bitrate.
        int frameRate    = fps;
        if(frameRate<=0){
            frameRate = 30;
        }
        // The bitrate is a pixel rate times 0.11. 1280x720 at 30 fps gives 921600 * 30 * 11 / 100
        // = 3 041 280. The product is taken in long, since 3840x2160 at 30 fps reaches
        // 2 737 152 000 before the division.
        int videoBitRate = (int) ((long) outWidth * outHeight * frameRate * 11 / 100);
        LogUtil.instance().i("TranscodingImpl","outWidth = "+outWidth+" outHeight = "+outHeight+"  set bitrate = "+videoBitRate);
        this.bitrateValue.append(videoBitRate);

        // The progress callback is registered with the native side only when one is given, and it
        // is removed from the output parameters once the run ends.
        TranscodingNative.NativeCallBack nativeCallBack = transcodePara.getOut().getCallBack();
        if(nativeCallBack!=null){
            TranscodingNative.FfmpegTranscodingInit(nativeCallBack);
        }

        // Kept in a field so stopVODProcess can delete the partial output; release clears it
        // again.
        outputPath = transcodePara.getOut().getFilePath();
        // The native call gets the single path only in single-file mode and the whole path array
        // in both modes.
        String fileName                            = multiFile ? null : source.getFilePaths()[0];
        String mixAudioFileName                    = tranMixAudio == null ? null : tranMixAudio.getFilePath();
        // Always true here, because every source was checked for an audio track before reaching
        // this point.
        boolean hasAudio                           = true;

        // Logs the values in the same order as the native call, leaving out its fixed false, null
        // and 0 arguments.
        LogUtil.instance().i("TranscodingImpl",String.format(Locale.getDefault(), "FfmpegShortVideoProcess \nsingle file = %b \nfile name = %s \nmultiFile = %b \nmultiFile len = %d \nuseAudioVolume = %b \nuseAudioMerge = %b \nmixAudio path = %s \nloopCount = %d \nmOutFilePath = %s \nstrArgNSStringI = %s \nstrArgNSStringF = %s \nstrArgNSStringY = %s \nstrArgNSStringFilter = %s \nstrArgFileterComplexTotalFile = %s \nstrArgNSStringMAP = %s \nstrArgNSStringBVB = %s \nstrArgMergeAudioFileMapAout = %s \nstrArgNSStringCV = %s \nstrArgNSStringH264 = %s \nstrArgNSStringPIXFMT = %s \nstrArgNSStringI420 = %s \nstrArgNSStringBV = %s \nstrArgNSStringBitrate = %s\nuseTimeCut = %b \nstrArgNSStringSS = %s \nstrArgNSStringBeginTS = %s \nstrArgNSStringT = %s \nstrArgNSStringDurationS = %s \ntotalDuration = %d \nneedTranscode = %b \nm_useHwEnc = %b \nm_useColourAdjust = %b \nhas_audio = %b \nmYUVCallBack = %s",
                (!multiFile),
                fileName,
                multiFile,
                source.getFilePaths().length,
                useAudioVolume,
                useAudioMerge,
                mixAudioFileName,
                loopCount,
                outputPath,
                this.inputArgs.toString(),
                this.formatArgs.toString(),
                this.overwriteArgs.toString(),
                this.filterComplexArgs.toString(),
                this.filterComplex.toString(),
                this.mapArgs.toString(),
                videoLabel.toString(),
                this.audioOutLabel.toString(),
                this.videoCodecArgs.toString(),
                this.encoderArgs.toString(),
                this.pixFmtArgs.toString(),
                this.pixFmtValue.toString(),
                this.bitrateArgs.toString(),
                this.bitrateValue.toString(),
                useTimeCut,
                this.seekArgs.toString(),
                this.seekTimeArgs.toString(),
                this.durationArgs.toString(),
                this.durationTimeArgs.toString(),
                (duration/1000),
                useFilter,
                false,
                videoEffectCodec!=null,
                hasAudio,
                videoEffectCodec));

        // Blocks until the native transcoder finishes or is interrupted by stopVODProcess; 0 means
        // success and anything else keeps the return code at 11.
        int processRet = TranscodingNative.FfmpegShortVideoProcess(
                (!multiFile),
                fileName,
                multiFile,
                source.getFilePaths(),
                source.getFilePaths().length,
                false,
                null,
                false,
                null,
                0,
                useAudioVolume,
                useAudioMerge,
                mixAudioFileName,
                loopCount,
                outputPath,
                this.inputArgs.toString(),
                this.formatArgs.toString(),
                this.overwriteArgs.toString(),
                this.filterComplexArgs.toString(),
                this.filterComplex.toString(),
                this.mapArgs.toString(),
                videoLabel.toString(),
                this.audioOutLabel.toString(),
                this.videoCodecArgs.toString(),
                this.encoderArgs.toString(),
                this.pixFmtArgs.toString(),
                this.pixFmtValue.toString(),
                this.bitrateArgs.toString(),
                this.bitrateValue.toString(),
                useTimeCut,
                this.seekArgs.toString(),
                this.seekTimeArgs.toString(),
                this.durationArgs.toString(),
                this.durationTimeArgs.toString(),
                (duration/1000),
                useFilter,
                false,
                videoEffectCodec!=null,
                hasAudio,
                videoEffectCodec);

        if(nativeCallBack!=null) transcodePara.getOut().setCallBack(null);

        // Every watermark bitmap is recycled after the run, so the caller's bitmaps can no longer
        // be drawn; skipped entries with null bitmaps are passed over.
        if(hasWaterMark){
            for(TranWaterMark tranWaterMark : tranWaterMarks){
                Bitmap wbitmap = tranWaterMark.getBitmap();
                if(null != wbitmap && !wbitmap.isRecycled()){
                    wbitmap.recycle();
                }
                tranWaterMark.bitmapBuffer = null;
            }
        }

        // Dynamic watermark frames, including any scaled replacements, are recycled, and their
        // byte copies are dropped.
        if(hasDynamicWater){
            for(Bitmap bitmap : tranDynamicWater.getBitmapArray()){
                if(!bitmap.isRecycled()){
                    bitmap.recycle();
                }
            }
            tranDynamicWater.bufferArray = null;
        }

        // On failure the partial output file is deleted and the code stays 11; on success it
        // becomes 0.
        if(processRet!=0){
            File file = new File(outputPath);
            if(file.exists()){
                boolean deleteRet = file.delete();
                if(!deleteRet)
                    LogUtil.instance().w("TranscodingImpl","delete "+outputPath +" failed");
            }
            LogUtil.instance().i("TranscodingImpl","doShortVideoProcess failed ret = "+processRet);
        }else{
            LogUtil.instance().i("TranscodingImpl","doShortVideoProcess success");
            ret = 0;
        }

        // release runs before the flag is cleared, so a stop request arriving now finds outputPath
        // null and deletes nothing.
        release();
        transcoding = false;
        return ret;
    }

    /**
     * Interrupts a running VODProcess and deletes its output file; it does nothing when unlicensed
     * or when no transcode is in progress.
     */
    @Override
    public void stopVODProcess() {

        LogUtil.instance().i("TranscodingImpl","---------------   stopVODProcess   ------------------ ");

        if(!LicenseManager.Holder.INSTANCE.ready){
            LogUtil.instance().e("TranscodingImpl","stopVODProcess but not verify : ");
            return;
        }

        if(transcoding){
            LogUtil.instance().i("TranscodingImpl","FfmpegTranscodingInterrupt");
            TranscodingNative.FfmpegTranscodingInterrupt();
            // The path is read once into a local because release may null the field while this
            // runs; the interrupted VODProcess also tries its own delete, so either delete may
            // find no file.
            String path = outputPath;
            if(path!=null) {
                File file = new File(path);
                boolean deleteRet = file.delete();
                if (!deleteRet)
                    LogUtil.instance().w("TranscodingImpl", "delete " + path + " failed");
            }
        }
    }

    /**
     * Hands frames at a fixed interval to the callback and returns 1 when unlicensed, 2 when the
     * parameters or path are null, 3 when the file is missing, 4 on any failure, and 0 on success.
     */
    @Override
    public int snapShot(SnapshotPara snapShotPara) {

        LogUtil.instance().i("TranscodingImpl","---------------   snapShot   ------------------ ");

        if(!LicenseManager.Holder.INSTANCE.ready){
            LogUtil.instance().e("TranscodingImpl","snapShot but not verify : ");
            return 1;
        }

        // Missing parameters are told apart from a missing file, and both are checked before the
        // retriever opens anything.
        if(snapShotPara==null||snapShotPara.getFile()==null){
            return 2;
        }else{
            File file = new File(snapShotPara.getFile());
            if(!file.exists()){
                return 3;
            }
        }

        LogUtil.instance().i("TranscodingImpl",snapShotPara.toString());

        String filePath = snapShotPara.getFile();
        int start = snapShotPara.getStart();
        long interval = snapShotPara.getInterval();
        int duration = snapShotPara.getDuration();
        int outWidth = snapShotPara.getOutWidth();
        int outHeight = snapShotPara.getOutHeight();
        boolean sdkRecord = snapShotPara.isSdk_record();
        SnapshotPara.SnapshotCallback callBack = snapShotPara.getCallBack();

        boolean ret = false;
        // The retriever is opened inside the try and released in the finally, so it is freed on
        // every path.
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();

        try {
            LogUtil.instance().i("Snapshot","snapshoot start ");

            LogUtil.instance().i("Snapshot",String.format(Locale.getDefault(),"start = %d"+
                            ",interval = %d" +
                            ",duration = %d"+
                            ",outWidth = %d"+
                            ",outHeight = %d"+
                            ",filePath = %s",
                    start,
                    interval,
                    duration,
                    outWidth,
                    outHeight,
                    filePath));

            long s = System.currentTimeMillis();
            metadataRetriever.setDataSource(filePath);

            // The retriever reports video presence as the string "yes"; anything else, including
            // null, counts as no video and returns 4.
            if(!"yes".equals(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))){
                LogUtil.instance().e("Snapshot","snapshoot file has no video");
                ret = false;
            }else{
                String videoWidthS  = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                // A missing width or height reads as 0 and ends the call with 4.
                int videoWidth      = TextUtils.isEmpty(videoWidthS) ? 0 : Integer.valueOf(videoWidthS);
                String videoHeightS = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                int videoHeight     = TextUtils.isEmpty(videoHeightS) ? 0 : Integer.valueOf(videoHeightS);
                if(videoWidth == 0 || videoHeight == 0){
                    LogUtil.instance().e("Snapshot","snapshoot file videoWidth == 0 || videoHeight == 0");
                    ret = false;
                }else{

                    // An output size larger than the video switches scaling off by setting both
                    // dimensions to 0.
                    if(outWidth > videoWidth || outHeight > videoHeight){
                        LogUtil.instance().w("Snapshot","outWidth > videoWidth || outHeight > videoHeight so set outWidth = 0 and outHeight = 0");
                        outWidth = 0;
                        outHeight = 0;
                    }

                    String videoTimeS   = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    LogUtil.instance().i("Snapshot","videoTime: "+ videoTimeS);
                    // A missing duration makes valueOf throw; the exception is caught below and
                    // the call returns 4.
                    int videoTime       = Integer.valueOf(videoTimeS);

                    // The requested duration is in milliseconds and is converted to microseconds
                    // for getFrameAtTime.
                    long needDuration = duration*1000L;

                    if(start < 0){
                        LogUtil.instance().w("Snapshot","start < 0 so reset start = "+0);
                        start = 0;
                    }
                    // A non-positive duration or one longer than the video covers the whole video.
                    if (duration <= 0 || duration > videoTime) {
                        LogUtil.instance().w("Snapshot","duration <= 0 || duration > videoTime so set duration = "+videoTimeS);
                        duration = videoTime;
                        needDuration = duration*1000L;
                    }
                    if(interval <= 0){
                        LogUtil.instance().w("Snapshot","interval <= 0 so reset interval = "+1000);
                        interval = 1000;
                    }
                    // A start past the end moves back one interval: a 10 000 ms video with a 1000
                    // ms interval starts at 9000.
                    if(start >= videoTime){
                        start = (int) (videoTime - interval);
                        LogUtil.instance().w("Snapshot","start >= videoTime so reset start = "+start);
                    }

                    // The interval is converted from milliseconds to microseconds here, after the
                    // start correction above has used it in milliseconds.
                    interval = interval*1000;
                    long firstTimeUs = start*1000L;
                    // A start of 0 moves the first frame to one interval in, so the picture at
                    // time 0 is not taken.
                    if(firstTimeUs == 0)   firstTimeUs = interval;
                    // A ceiling division: 10 000 ms from start 0 at 1000 ms gives (10 000 000 - 1
                    // 000 000) / 1 000 000 = 9 frames, at 1 s to 9 s.
                    int totalSnapshotNumber = (int) ((needDuration - firstTimeUs) / interval + ((needDuration - firstTimeUs) % interval == 0 ? 0 : 1));
                    // The total never drops below 1, since it is the denominator the callback
                    // receives.
                    if(totalSnapshotNumber <= 0)   totalSnapshotNumber = 1;

                    // sdk_record picks the nearest sync frame, which is faster to decode;
                    // otherwise the frame closest to the exact time is taken.
                    int option = sdkRecord ? MediaMetadataRetriever.OPTION_CLOSEST_SYNC : MediaMetadataRetriever.OPTION_CLOSEST;
                    int index = 0;
                    // index counts every requested time, so when a frame cannot be retrieved the
                    // callback sees a gap in the numbering.
                    for (long i = firstTimeUs; i < needDuration; i += interval) {
                        index++;
                        Bitmap bitmap = metadataRetriever.getFrameAtTime(i, option);
                        if (bitmap != null){
                            if(outWidth != 0 && outHeight != 0){
                                // A frame is only scaled down to the requested size, with
                                // filtering on; a frame that is already small enough is passed as
                                // it is.
                                if(bitmap.getWidth() > outWidth || bitmap.getHeight() > outHeight)
                                    bitmap = Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true);
                            }
                            if (callBack != null) callBack.result(bitmap,index,totalSnapshotNumber);
                        }
                    }

                    long e  = System.currentTimeMillis();
                    LogUtil.instance().i("Snapshot","snapshoot end use time =  "+(e-s));
                    ret = true;
                }
            }

        } catch (Exception e) {
            LogUtil.instance().e("Snapshot","snapshoot failed ", e);
            ret = false;
        }finally {
            // release can throw an IOException or a RuntimeException, which is logged so it does
            // not replace the result.
            try {
                metadataRetriever.release();
            } catch (Exception e) {
                LogUtil.instance().e("Snapshot","snapshoot release metadataRetriever failed ", e);
            }
        }

        // Every failure inside the try, including a thrown exception, maps to the single code 4.
        if(!ret){
            return 4;
        }

        return 0;
    }

    /**
     * Clears outputPath first, so a stop request arriving after this point deletes nothing, then
     * shuts the native transcoder down and drops the effect codec.
     */
    public final void release(){
        outputPath = null;
        LogUtil.instance().i("TranscodingImpl","FfmpegUninitTranscoding");
        TranscodingNative.FfmpegUninitTranscoding();

        // The codec's no-argument call runs before the field is cleared, and the next VODProcess
        // that needs effects builds a new codec.
        if(videoEffectCodec!=null){
            videoEffectCodec.a();
            videoEffectCodec = null;
        }
    }

    /**
     * Created by VODProcess only when a filter or a watermark is used, and cleared again by
     * release.
     */
    public lsVideoMediaCodec videoEffectCodec;

    /**
     * FFmpeg option tokens and their values, emptied and refilled on every VODProcess call and
     * handed to the native call as separate strings.
     */
    public StringBuilder inputArgs = new StringBuilder();
    public StringBuilder formatArgs = new StringBuilder();
    public StringBuilder overwriteArgs = new StringBuilder();
    public StringBuilder seekArgs = new StringBuilder();
    public StringBuilder seekTimeArgs = new StringBuilder();
    public StringBuilder durationArgs = new StringBuilder();
    public StringBuilder durationTimeArgs = new StringBuilder();
    public StringBuilder videoCodecArgs = new StringBuilder();
    public StringBuilder encoderArgs = new StringBuilder();
    public StringBuilder pixFmtArgs = new StringBuilder();
    public StringBuilder pixFmtValue = new StringBuilder();
    /**
     * Filter prefixes that the graph code completes with sizes and offsets.
     */
    public StringBuilder scaleFilter = new StringBuilder();
    public StringBuilder cropFilter = new StringBuilder();
    public StringBuilder padFilter = new StringBuilder();
    public StringBuilder bitrateArgs = new StringBuilder();
    public StringBuilder bitrateValue = new StringBuilder();

    /**
     * Graph pieces and labels: per-file stages, concat inputs, audio tempo and fade text, and the
     * labels each graph ends on.
     */
    public StringBuilder mapArgs = new StringBuilder();
    public StringBuilder filterComplexArgs = new StringBuilder();
    public StringBuilder loopLabel = new StringBuilder();
    public StringBuilder audioOutLabel = new StringBuilder();
    public StringBuilder videoFilterGraph = new StringBuilder();
    public StringBuilder audioFadeGraph = new StringBuilder();
    public StringBuilder audioTempoGraph = new StringBuilder();
    public StringBuilder videoLabel = new StringBuilder();
    public StringBuilder audioLabel = new StringBuilder();
    public StringBuilder audioOutputLabel = new StringBuilder();
    public StringBuilder videoConcatGraph = new StringBuilder();
    public StringBuilder audioConcatGraph = new StringBuilder();

    /**
     * Filter names used as stage prefixes in the global video and audio chains.
     */
    public StringBuilder overlayName = new StringBuilder();
    public StringBuilder cropName = new StringBuilder();
    public StringBuilder setptsName = new StringBuilder();
    public StringBuilder atempoName = new StringBuilder();

    /**
     * Number of stages in the global video and audio chains; a stage whose index is below count -
     * 1 writes a numbered label, and the last one writes the final label.
     */
    public int videoChainCount = 0;
    public int audioChainCount = 0;

    /**
     * The video and audio graphs are built separately and joined into filterComplex, the value
     * passed after -filter_complex.
     */
    public StringBuilder videoFilterComplex = new StringBuilder();
    public StringBuilder audioFilterComplex = new StringBuilder();
    public StringBuilder filterComplex = new StringBuilder();

    /**
     * Output of the running VODProcess, set just before the native call and read by stopVODProcess
     * to delete a partial file.
     */
    public String outputPath;
    /**
     * Set by init and cleared by unInit; the effect codec is configured only while it is non-null.
     */
    public Context context;
    /**
     * Set once videoReverse has prepared its output file and cleared on set-up failure or
     * completion, so a second reverse during that time returns 7.
     */
    public boolean reversing = false;
}
