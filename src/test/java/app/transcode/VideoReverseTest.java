/*
 * Tests TranscodingImpl.videoReverse with Robolectric's media shadows, using GroupedExtractor so
 * that samples have distinct times and sync points. The reverse test registers nine samples for
 * the input path and checks three things: the extractor seeks to each group of samples from the
 * last to the first, progress comes in 9 calls with a total of 18, and the output file is written.
 * The license flag is set around each test because LicenseManager's instance is shared.
 */
package app.transcode;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.transcode.license.LicenseManager;

import com.netease.transcoding.TranscodingAPI.VideoReversePara;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoReverseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final TranscodingImpl impl = new TranscodingImpl();

    @Before
    public void setUp() {
        LicenseManager.Holder.INSTANCE.ready = true;
    }

    @After
    public void tearDown() {
        LicenseManager.Holder.INSTANCE.ready = false;
    }

    /**
     * Robolectric's extractor gives every sample time 0 and no flags: this one gives sample i the
     * time i * 40 000 us, makes every third sample a sync sample, and records the seeks.
     */
    @Implements(MediaExtractor.class)
    public static class GroupedExtractor extends ShadowMediaExtractor {
        /**
         * Static because Robolectric creates the shadow itself; the test clears it before use.
         */
        static final List<Long> seeks = new ArrayList<>();
        /**
         * Starts at 0 for the first sample and counts only successful advances, so after the last
         * sample it stays on the last index.
         */
        private int sample;

        @Implementation
        @Override
        protected boolean advance() {
            if (!super.advance()) return false;
            sample++;
            return true;
        }

        @Implementation
        protected long getSampleTime() {
            return sample * 40000L;
        }

        @Implementation
        protected int getSampleFlags() {
            // With nine samples, samples 0, 3 and 6 are sync samples, at 0, 120000 and 240000 us.
            return sample % 3 == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // Only records the time; neither the read position nor sample is moved.
            seeks.add(timeUs);
        }
    }

    @Test
    @Config(shadows = GroupedExtractor.class)
    public void reverseDecodesTheGroupsLastFirstAndWritesTheFile() throws Exception {
        // 0.36 s is nine 40 ms frames, matching the nine samples.
        String in = Clips.clip(tmp.getRoot(), "in.mp4", 176, 144, 0.36, false);
        // The shadow decoder's input buffers hold 512 bytes, so a sample is 512 bytes here.
        int samples = 9;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 176, 144);
        format.setLong(MediaFormat.KEY_DURATION, 360000L);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 512);
        // Nine 512-byte samples are registered for the input path, and the extractor serves them
        // in place of what the real file holds.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(in), format, new byte[samples * 512]);
        String out = new File(tmp.getRoot(), "reversed/out.mp4").getPath();
        List<int[]> progress = new ArrayList<>();
        // Cleared because the list is static and would keep seeks from earlier runs.
        GroupedExtractor.seeks.clear();

        assertEquals(0, impl.videoReverse(new VideoReversePara(in, out, (current, total) -> progress.add(new int[] {current, total}))));
        // The seeks go to the sync times from the last group back to the first: 240000, 120000,
        // then 0.
        assertEquals(Arrays.asList(240000L, 120000L, 0L), GroupedExtractor.seeks);
        assertEquals(samples, progress.size());
        for (int i = 0; i < samples; i++) {
            assertEquals(i + 1, progress.get(i)[0]);
            // Each of the nine calls counts up from 1 against a total of 2 * 9 = 18.
            assertEquals(2 * samples, progress.get(i)[1]);
        }
        assertTrue(new File(out).exists());
    }

    @Test
    public void errorCodes() throws Exception {
        File text = tmp.newFile("notes.txt");
        Files.write(text.toPath(), "not a video\n".getBytes());
        String out = new File(tmp.getRoot(), "out.mp4").getPath();

        // 5 for a null parameter, input or output.
        assertEquals(5, impl.videoReverse(null));
        assertEquals(5, impl.videoReverse(new VideoReversePara(null, out, null)));
        assertEquals(5, impl.videoReverse(new VideoReversePara(text.getPath(), null, null)));
        // 6 when the output's parent is a file; this is checked before the source, since the text
        // input here gives 8 otherwise.
        assertEquals(6, impl.videoReverse(new VideoReversePara(text.getPath(), new File(text, "out.mp4").getPath(), null)));
        assertEquals(8, impl.videoReverse(new VideoReversePara(text.getPath(), out, null)));
        // 8 both for a file that is not media and for one that does not exist.
        assertEquals(8, impl.videoReverse(new VideoReversePara(new File(tmp.getRoot(), "missing.mp4").getPath(), out, null)));
        LicenseManager.Holder.INSTANCE.ready = false;
        // 1 once the license flag is false, even for an input that would otherwise give 8.
        assertEquals(1, impl.videoReverse(new VideoReversePara(text.getPath(), out, null)));
    }
}
