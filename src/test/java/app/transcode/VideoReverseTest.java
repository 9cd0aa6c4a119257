package app.transcode;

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
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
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

    @Test
    public void reverseRunsEveryGroupAndWritesTheFile() throws Exception {
        String in = Clips.clip(tmp.getRoot(), "in.mp4", 176, 144, 0.2, false);
        byte[] data = Files.readAllBytes(new File(in).toPath());
        // The shadow decoder's input buffers hold 512 bytes, so a sample is 512 bytes here.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 176, 144);
        format.setLong(MediaFormat.KEY_DURATION, 200000L);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 512);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(in), format, data);
        int samples = (data.length + 511) / 512;
        String out = new File(tmp.getRoot(), "reversed/out.mp4").getPath();
        List<int[]> progress = new ArrayList<>();

        assertEquals(0, impl.videoReverse(new VideoReversePara(in, out, (current, total) -> progress.add(new int[] {current, total}))));
        assertEquals(samples, progress.size());
        for (int i = 0; i < samples; i++) {
            assertEquals(i + 1, progress.get(i)[0]);
            assertEquals(2 * samples, progress.get(i)[1]);
        }
        assertTrue(new File(out).exists());
    }

    @Test
    public void errorCodes() throws Exception {
        File text = tmp.newFile("notes.txt");
        Files.write(text.toPath(), "not a video\n".getBytes());
        String out = new File(tmp.getRoot(), "out.mp4").getPath();

        assertEquals(5, impl.videoReverse(null));
        assertEquals(5, impl.videoReverse(new VideoReversePara(null, out, null)));
        assertEquals(5, impl.videoReverse(new VideoReversePara(text.getPath(), null, null)));
        assertEquals(6, impl.videoReverse(new VideoReversePara(text.getPath(), new File(text, "out.mp4").getPath(), null)));
        assertEquals(8, impl.videoReverse(new VideoReversePara(text.getPath(), out, null)));
        assertEquals(8, impl.videoReverse(new VideoReversePara(new File(tmp.getRoot(), "missing.mp4").getPath(), out, null)));
        LicenseManager.Holder.INSTANCE.ready = false;
        assertEquals(1, impl.videoReverse(new VideoReversePara(text.getPath(), out, null)));
    }
}
