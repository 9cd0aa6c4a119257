/*
 * Drives TranscodingImpl.snapShot against Robolectric's ShadowMediaMetadataRetriever, which
 * answers metadata and frames only for paths registered by video, so no real media is decoded.
 * Each callback call is stored in results as its index and total and, in most tests, the bitmap
 * size. The license flag is set before each test and cleared after, since the LicenseManager
 * instance is shared by all tests.
 */
package app.transcode;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import app.transcode.license.LicenseManager;

import com.netease.transcoding.TranscodingAPI.SnapshotPara;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SnapshotTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final TranscodingImpl impl = new TranscodingImpl();
    private final List<int[]> results = new ArrayList<>();
    private String path;

    @Before
    public void setUp() throws Exception {
        LicenseManager.Holder.INSTANCE.ready = true;
        // A 10 s video with frames at 3, 6 and 9 s.
        path = video("video.mp4", 640, 480, 10000, 3000000, 6000000, 9000000);
    }

    /** A file the retriever knows as a video with frames at the given times. */
    private String video(String name, int width, int height, int durationMs, long... frameTimesUs) throws Exception {
        String file = tmp.newFile(name).getPath();
        // The shadow keys metadata by path, so a file with nothing registered, such as audio.m4a
        // in errorCodes, is seen as having no video.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        for (long time : frameTimesUs) {
            ShadowMediaMetadataRetriever.addFrame(file, time, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }
        return file;
    }

    @After
    public void tearDown() {
        LicenseManager.Holder.INSTANCE.ready = false;
    }

    private SnapshotPara para(String file, int outWidth, int outHeight) {
        // The third argument, 3000, matches the 3 s spacing of the frames registered in setUp.
        return new SnapshotPara(file, 0, 3000, 0, outWidth, outHeight, false,
                (bitmap, index, total) -> results.add(new int[] {index, total, bitmap.getWidth(), bitmap.getHeight()}));
    }

    @Test
    public void framesEveryIntervalScaledDown() {
        assertEquals(0, impl.snapShot(para(path, 320, 240)));
        // 10 s at 3 s steps gives the frames at 3, 6 and 9 s; index counts from 1, and total is 3
        // in each call.
        assertEquals(3, results.size());
        for (int i = 0; i < 3; i++) {
            int[] r = results.get(i);
            assertEquals(i + 1, r[0]);
            assertEquals(3, r[1]);
            assertEquals(320, r[2]);
            assertEquals(240, r[3]);
        }
    }

    @Test
    public void requestLargerThanTheVideoKeepsTheFrameSize() {
        // 1280x960 is twice the frame size, yet the bitmaps come back at the video's own 640x480.
        assertEquals(0, impl.snapShot(para(path, 1280, 960)));
        assertEquals(3, results.size());
        assertEquals(640, results.get(0)[2]);
        assertEquals(480, results.get(0)[3]);
    }

    @Test
    public void videoOverAboutThirtyFiveMinutes() throws Exception {
        // 40 minutes, frames at 10, 20, 30 and 37 minutes
        String film = video("film.mp4", 1280, 720, 2400000, 600000000L, 1200000000L, 1800000000L, 2220000000L);

        // With 600000 ms steps, which is 10 minutes, three callbacks come back even though four
        // frames are registered.
        assertEquals(0, impl.snapShot(new SnapshotPara(film, 0, 600000, 0, 320, 180, false,
                (bitmap, index, total) -> results.add(new int[] {index, total}))));
        assertEquals(3, results.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, results.get(i)[0]);
            assertEquals(3, results.get(i)[1]);
        }

        // an interval over about 35 minutes
        results.clear();
        // 2220000 ms is 37 minutes; in microseconds that is 2 220 000 000, past the int maximum of
        // 2 147 483 647 (about 35.8 minutes). One frame, with total 1, is expected.
        assertEquals(0, impl.snapShot(new SnapshotPara(film, 0, 2220000, 0, 320, 180, false,
                (bitmap, index, total) -> results.add(new int[] {index, total}))));
        assertEquals(1, results.size());
        assertEquals(1, results.get(0)[1]);
    }

    @Test
    public void errorCodes() throws Exception {
        // The expected codes are 2 for no parameters or no path, 3 for a path with no file, 4 for
        // a file the retriever does not know as video, and 1 once the license flag is false.
        assertEquals(2, impl.snapShot(null));
        assertEquals(2, impl.snapShot(para(null, 320, 240)));
        assertEquals(3, impl.snapShot(para(new File(tmp.getRoot(), "missing.mp4").getPath(), 320, 240)));
        assertEquals(4, impl.snapShot(para(tmp.newFile("audio.m4a").getPath(), 320, 240)));
        LicenseManager.Holder.INSTANCE.ready = false;
        assertEquals(1, impl.snapShot(para(path, 320, 240)));
        // The callback never ran in any of these cases.
        assertEquals(0, results.size());
    }
}
