/*
 * Turns I420 frames held in the frame memory of NativeFrameIndex into an H.264 track in an MP4
 * file. The caller sets width, height, fps and bitrate, calls prepare once, then calls writeFrame
 * for each frame in presentation order, and finally calls finish. Each writeFrame copies one block
 * into an encoder input buffer and then collects whatever output is ready without waiting. The
 * muxer starts only when the encoder reports its output format, and output that comes before that
 * is released without being written.
 */
package app.transcode.codec.reverse;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import app.transcode.jni.NativeFrameIndex;
import com.netease.transcoding.util.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes I420 frames from the frame memory of NativeFrameIndex to H.264 and muxes them into an
 * MP4 file.
 */
public class VideoWriter {

    /**
     * The wait, 10 ms, for each input dequeue attempt, and for each output dequeue while finish
     * drains the end of the stream.
     */
    private static final long TIMEOUT_US = 10000L;

    /**
     * prepare reads these four fields into the encoder format, so they must be set before it;
     * changing them afterwards has no effect.
     */
    public int width;
    public int height;
    public int fps;
    public int bitrate;

    private final String path;
    private final boolean verbose;
    /**
     * Reused for every output dequeue; drain reads its offset, size and flags straight after each
     * call, before the next call overwrites them.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec encoder;
    private MediaMuxer muxer;
    /**
     * -1 until drain adds the track on INFO_OUTPUT_FORMAT_CHANGED.
     */
    private int track = -1;
    private boolean muxerStarted;

    /** With verbose set, every written frame is logged. */
    public VideoWriter(String path, boolean verbose) {
        this.path = path;
        this.verbose = verbose;
    }

    public void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // The planar layout matches the I420 blocks that ReverseBuffer writes: the whole Y plane,
        // then U, then V.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // Asks for a key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        // The muxer is created here but started only in drain, once the encoder's output format is
        // known.
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /** Encodes the size bytes stored at offset as the frame at presentationTimeUs. */
    public void writeFrame(int offset, int size, long presentationTimeUs) {
        int index = dequeueInput();
        ByteBuffer input = encoder.getInputBuffer(index);
        ByteBuffer frame = NativeFrameIndex.frame(offset);
        // frame() returns the whole block with its position at 0, so the limit makes put copy
        // exactly size bytes.
        frame.limit(size);
        input.clear();
        input.put(frame);
        encoder.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
        if (verbose) LogUtil.instance().d("VideoWriter", "frame " + offset + " at " + presentationTimeUs);
        // With false, drain returns as soon as no output is ready, so writing a frame never waits
        // on the encoder.
        drain(false);
    }

    /** Ends the stream, writes what the encoder still holds and closes the file. */
    public void finish() {
        // An empty input buffer that carries only the end-of-stream flag; drain(true) then keeps
        // polling until that flag comes back on an output buffer.
        encoder.queueInputBuffer(dequeueInput(), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drain(true);
        encoder.stop();
        encoder.release();
        // If the encoder never reported a format, the muxer was never started, so it is released
        // without calling stop.
        if (muxerStarted) muxer.stop();
        muxer.release();
    }

    private int dequeueInput() {
        int index;
        // While no input buffer is free, ready output is collected so the encoder can move on; the
        // loop retries with no limit.
        while ((index = encoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            drain(false);
        }
        return index;
    }

    private void drain(boolean endOfStream) {
        while (true) {
            // At the end of the stream each poll waits TIMEOUT_US and INFO_TRY_AGAIN_LATER just
            // loops again; otherwise a poll returns at once.
            int index = encoder.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track is added from the encoder's own output format, which also carries the
                // codec configuration.
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                // Configuration buffers are skipped because the track format already holds that
                // data; empty buffers are skipped too, and nothing is written before the muxer has
                // started.
                if (muxerStarted && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxer.writeSampleData(track, data, info);
                }
                encoder.releaseOutputBuffer(index, false);
                // Returns only after the output buffer with the end-of-stream flag has been
                // released.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }
}
