package app.transcode.codec.reverse;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.netease.transcoding.MediaMetadata.MetaData;
import com.netease.transcoding.TranscodingNative;
import com.netease.transcoding.util.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The decoding side of the reverse job: the video track's extractor and decoder, its frame groups
 * and the frame buffer the decoder renders into. TranscodingImpl drives the decode loop.
 */
public class VideoDecoder {

    public class DecodedFrame {
        public int offset;
        public int size;
        public long presentationTimeUs;
    }

    public TranscodingNative.NativeCallBack callBack;
    public MetaData metaData;
    public MediaExtractor extractor;
    public MediaFormat videoFormat;
    public MediaCodec decoder;
    public ReverseBuffer frameBuffer;
    public VideoWriter writer;

    /** Every sample's time, from the latest to the earliest. */
    public List<Long> sampleTimes = new ArrayList<>();
    /**
     * For each group, which starts at a sync sample: its first sample's time and its sample count,
     * from the last group to the first.
     */
    public List<Long> groupStartTimes = new ArrayList<>();
    public List<Integer> groupFrameCounts = new ArrayList<>();

    public boolean inputEOF;
    public boolean outputEOF;
    public boolean frameDecoded;

    private int trackIndex = -1;
    private MediaExtractor scanner;

    /**
     * Selects the first video track and starts its decoder, rendering into the frame buffer.
     */
    public boolean initDecoder() {
        try {
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    trackIndex = i;
                    videoFormat = format;
                    frameBuffer = new ReverseBuffer(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), metaData.rotation);
                    decoder = MediaCodec.createDecoderByType(mime);
                    decoder.configure(format, frameBuffer.getSurface(), null, 0);
                    decoder.start();
                    return true;
                }
            }
            LogUtil.instance().e("VideoDecoder", "no video track");
        } catch (Exception e) {
            LogUtil.instance().e("VideoDecoder", "initDecoder failed", e);
        }
        return false;
    }

    /**
     * Reads the track's sample table with a second extractor, so the decoding one stays at the
     * start. The lists run backwards, as the reverse job takes them: the last group first, and
     * sampleTimes sorted from the latest time down, whatever the decode order.
     */
    public void initFrameGroups() throws IOException {
        scanner = new MediaExtractor();
        scanner.setDataSource(metaData.filePath);
        scanner.selectTrack(trackIndex);
        int capacity = videoFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                : videoFormat.getInteger(MediaFormat.KEY_WIDTH) * videoFormat.getInteger(MediaFormat.KEY_HEIGHT) * 3 / 2;
        ByteBuffer buffer = ByteBuffer.allocate(capacity);
        while (scanner.readSampleData(buffer, 0) >= 0) {
            long time = scanner.getSampleTime();
            if (groupFrameCounts.isEmpty() || (scanner.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                groupStartTimes.add(time);
                groupFrameCounts.add(0);
            }
            int last = groupFrameCounts.size() - 1;
            groupFrameCounts.set(last, groupFrameCounts.get(last) + 1);
            sampleTimes.add(time);
            buffer.clear();
            scanner.advance();
        }
        Collections.reverse(groupStartTimes);
        Collections.reverse(groupFrameCounts);
        sampleTimes.sort(Collections.reverseOrder());
    }

    /** Frees the decoder, both extractors and the frame buffer, and finishes the writer. */
    public void release() {
        if (decoder != null) {
            decoder.stop();
            decoder.release();
        }
        if (extractor != null) extractor.release();
        if (scanner != null) scanner.release();
        if (frameBuffer != null) frameBuffer.release();
        if (writer != null) writer.finish();
    }
}
