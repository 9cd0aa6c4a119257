/*
 * Runs TranscodingImpl.VODProcess end to end with real ffmpeg on clips that Clips makes in a
 * temporary folder, then reads the output back with getMediaInfo to check its size and length.
 * setUp calls init and then sets the license flag itself, so jobs run whatever init returned;
 * tearDown clears the flag because the LicenseManager instance outlives each test. Expected sizes
 * and durations follow from the crop, scale, cut and speed settings, with 150 ms of slack allowed
 * by Clips.assertMedia.
 */
package app.transcode;

import android.graphics.Bitmap;

import app.transcode.license.LicenseManager;

import com.netease.transcoding.MediaMetadata.MetaData;
import com.netease.transcoding.TranscodingAPI.TranCrop;
import com.netease.transcoding.TranscodingAPI.TranFilter;
import com.netease.transcoding.TranscodingAPI.TranMixAudio;
import com.netease.transcoding.TranscodingAPI.TranOut;
import com.netease.transcoding.TranscodingAPI.TranScale;
import com.netease.transcoding.TranscodingAPI.TranSource;
import com.netease.transcoding.TranscodingAPI.TranSpeedRate;
import com.netease.transcoding.TranscodingAPI.TranTimeCut;
import com.netease.transcoding.TranscodingAPI.TranWaterMark;
import com.netease.transcoding.TranscodingAPI.TranscodePara;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VODProcessTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final TranscodingImpl impl = new TranscodingImpl();
    private File dir;

    @Before
    public void setUp() {
        dir = tmp.getRoot();
        impl.init(RuntimeEnvironment.getApplication(), "");
        LicenseManager.Holder.INSTANCE.ready = true;
    }

    @After
    public void tearDown() {
        LicenseManager.Holder.INSTANCE.ready = false;
    }

    /**
     * With no files the source is empty, which errorCodes expects to give 5.
     */
    private static TranscodePara para(String out, String... files) {
        TranscodePara para = new TranscodePara();
        para.setSource(new TranSource(files));
        para.setOut(new TranOut(out, null));
        return para;
    }

    @Test
    public void mediaInfoOfClipAndOfTextFile() throws Exception {
        MetaData meta = impl.getMediaInfo(Clips.clip(dir, "a.mp4", 640, 480, 2, true));
        Clips.assertMedia(meta, 640, 480, 2000);
        // Clips.clip makes its clips at 25 fps.
        assertEquals(25, meta.fps);
        assertTrue(meta.hasVideo);
        assertTrue(meta.hasAudio);

        File text = tmp.newFile("notes.txt");
        Files.write(text.toPath(), "not a video\n".getBytes());
        // A file ffmpeg cannot read as media gives null rather than a MetaData.
        assertNull(impl.getMediaInfo(text.getPath()));
    }

    @Test
    public void singleFileCropScaleCutAndSpeed() throws Exception {
        // The out folder does not exist yet, and the job is still expected to succeed.
        String out = new File(dir, "out/single.mp4").getPath();
        // brightness rises by 40 levels a second
        String src = Clips.clip(dir, "ramp.mp4", "color=size=640x480:rate=25:duration=6,format=gray,geq=lum=T*40", 6, true);
        // geq sets luma to 40 times the time in seconds, so the frame at 2 s is near 80; the
        // tolerance of 8 levels is 0.2 s of the ramp.
        TranscodePara para = para(out, src);
        List<int[]> progress = new ArrayList<>();
        para.getOut().setCallBack((current, total) -> progress.add(new int[] {current, total}));
        para.setCrop(new TranCrop(100, 100, 480, 360));
        para.setScale(new TranScale(0.5f));
        para.setTimeCut(new TranTimeCut(2000, 2000));
        para.setChangeSpeed(new TranSpeedRate(2.0f));

        // Progress is collected from the out callback, so a non-empty list shows that ffmpeg's
        // time lines reached it.
        assertEquals(0, impl.VODProcess(para));
        assertFalse(progress.isEmpty());
        // Crop 480x360 at scale 0.5 gives 240x180, and the 2000 ms cut played at speed 2.0 lasts
        // 1000 ms.
        Clips.assertMedia(impl.getMediaInfo(out), 240, 180, 1000);
        // the output starts at the cut's start in the source
        assertEquals(Clips.luma(src, 2), Clips.luma(out, 0), 8);
    }

    @Test
    public void uhdSourceAt30Fps() throws Exception {
        String out = new File(dir, "out/uhd.mp4").getPath();
        // its bitrate, 3840 * 2160 * 30 * 11 / 100, passes an int before the division
        assertEquals(0, impl.VODProcess(para(out, Clips.clip(dir, "uhd.mp4", "testsrc=size=3840x2160:rate=30:duration=0.4", 0.4, true))));
        // The 0.4 s clip must come out at full size and within 150 ms of 400 ms.
        Clips.assertMedia(impl.getMediaInfo(out), 3840, 2160, 400);
    }

    @Test
    public void rotatedSourceKeepsItsDisplayedShape() throws Exception {
        String src = Clips.rotated(dir, "r.mp4", Clips.clip(dir, "a.mp4", 640, 480, 1, true), 90);
        // display_rotation turns counter-clockwise, so 90 there reads back as 270 from
        // getMediaInfo.
        assertEquals(270, impl.getMediaInfo(src).rotation);
        String out = new File(dir, "rotated.mp4").getPath();
        TranscodePara para = para(out, src);
        para.setScale(new TranScale(0.5f));

        assertEquals(0, impl.VODProcess(para));
        // Shown upright, the 640x480 picture is 480x640, and scale 0.5 gives 240x320.
        Clips.assertMedia(impl.getMediaInfo(out), 240, 320, 1000);
    }

    @Test
    public void severalFilesWithMergeSizeAndSpeedRates() throws Exception {
        String out = new File(dir, "merged.mp4").getPath();
        TranscodePara para = para(out, Clips.clip(dir, "a.mp4", 640, 480, 3, true), Clips.clip(dir, "b.mp4", 480, 640, 2, true));
        para.getSource().setMergeWidth(640);
        para.getSource().setMergeHeight(480);
        // The rates apply to the files in order.
        para.getSource().setChangeSpeedRates(new float[] {2.0f, 1.0f});

        assertEquals(0, impl.VODProcess(para));
        // Clip a lasts 3 s at speed 2.0, so 1.5 s, and clip b lasts 2 s at 1.0; together that is
        // 3500 ms. Both are fitted to the 640x480 merge size even though b is 480x640.
        Clips.assertMedia(impl.getMediaInfo(out), 640, 480, 3500);
    }

    @Test
    public void severalFilesScaledDown() throws Exception {
        String out = new File(dir, "scaled.mp4").getPath();
        String clip = Clips.clip(dir, "a.mp4", 640, 480, 1, true);
        TranscodePara para = para(out, clip, clip);
        para.setScale(new TranScale(0.5f));

        assertEquals(0, impl.VODProcess(para));
        // Two 1 s clips at scale 0.5 give 2000 ms at 320x240.
        Clips.assertMedia(impl.getMediaInfo(out), 320, 240, 2000);
    }

    @Test
    public void shortMixAudioIsLoopedWithFade() throws Exception {
        String out = new File(dir, "mixed.mp4").getPath();
        TranscodePara para = para(out, Clips.clip(dir, "a.mp4", 640, 480, 5, true));
        // The 2 s tone is shorter than the 5 s clip, yet the output must last the clip's full 5000
        // ms with both audio and video.
        TranMixAudio mix = new TranMixAudio(Clips.tone(dir, "mix.m4a", 2));
        mix.setFadeDuration(1000);
        para.setMixAudio(mix);
        para.getSource().setVideoFadeDuration(1000);

        assertEquals(0, impl.VODProcess(para));
        MetaData meta = impl.getMediaInfo(out);
        Clips.assertMedia(meta, 640, 480, 5000);
        assertTrue(meta.hasVideo && meta.hasAudio);
    }

    @Test
    public void oversizedWaterMarkAndColourFilter() throws Exception {
        String out = new File(dir, "marked.mp4").getPath();
        TranscodePara para = para(out, Clips.clip(dir, "a.mp4", 640, 480, 2, true));
        TranWaterMark mark = new TranWaterMark(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888), 0, 1000);
        para.setWaterMarks(new TranWaterMark[] {mark});
        TranFilter filter = new TranFilter();
        filter.setBrightness(0.2f);
        para.setFilter(filter);

        assertEquals(0, impl.VODProcess(para));
        // scaled to half the output width, keeping its aspect ratio
        assertEquals(320, mark.getBitmap().getWidth());
        // Half of the 640 output width is 320, and 400 * 320 / 800 = 160 keeps the 2:1 shape.
        assertEquals(160, mark.getBitmap().getHeight());
        // The job also leaves bitmapBuffer null.
        assertNull(mark.bitmapBuffer);
        Clips.assertMedia(impl.getMediaInfo(out), 640, 480, 2000);
    }

    @Test
    public void stopFromAnotherThreadEndsTheJobAndDeletesItsOutput() throws Exception {
        String src = Clips.clip(dir, "long.mp4", 1280, 720, 20, true);
        String out = new File(dir, "stopped.mp4").getPath();
        TranscodePara para = para(out, src);
        // The first progress call counts this down, so the second thread acts only once ffmpeg is
        // running.
        CountDownLatch running = new CountDownLatch(1);
        para.getOut().setCallBack((current, total) -> running.countDown());
        int[] busy = new int[1];
        Thread stopper = new Thread(() -> {
            try {
                running.await();
            } catch (InterruptedException e) {
                return;
            }
            // This second job starts while the first still runs, so it must be refused with 7;
            // only after that does the thread call stopVODProcess.
            busy[0] = impl.VODProcess(para(new File(dir, "second.mp4").getPath(), src));
            impl.stopVODProcess();
        });
        stopper.start();

        // The stopped job returns 11, and its partial output is deleted.
        assertEquals(11, impl.VODProcess(para));
        stopper.join();
        assertEquals(7, busy[0]);
        assertFalse(new File(out).exists());
    }

    @Test
    public void errorCodes() throws Exception {
        String clip = Clips.clip(dir, "a.mp4", 640, 480, 1, true);
        String silent = Clips.clip(dir, "silent.mp4", 640, 480, 1, false);
        File text = tmp.newFile("notes.txt");
        Files.write(text.toPath(), "not a video\n".getBytes());
        String out = new File(dir, "out.mp4").getPath();

        // 5 for a null parameter, no source files or a null output path.
        assertEquals(5, impl.VODProcess(null));
        assertEquals(5, impl.VODProcess(para(out)));
        assertEquals(5, impl.VODProcess(para(null, clip)));
        // 6 when the output's parent is a regular file, so its folder cannot be made.
        assertEquals(6, impl.VODProcess(para(new File(text, "sub/out.mp4").getPath(), clip)));
        // 8 when any source, alone or among several, is not readable media.
        assertEquals(8, impl.VODProcess(para(out, text.getPath())));
        assertEquals(8, impl.VODProcess(para(out, clip, text.getPath())));
        // 9 when a source has no audio track, whether alone or with another clip.
        assertEquals(9, impl.VODProcess(para(out, silent)));
        assertEquals(9, impl.VODProcess(para(out, clip, silent)));
        TranscodePara badMix = para(out, clip);
        badMix.setMixAudio(new TranMixAudio(text.getPath()));
        // 10 when the mix audio file is not readable media.
        assertEquals(10, impl.VODProcess(badMix));
        TranscodePara tiny = para(out, clip);
        tiny.setScale(new TranScale(0.2f));
        // At scale 0.2 the job returns 11, the same code as a stopped job.
        assertEquals(11, impl.VODProcess(tiny));
        // None of the failed jobs leaves the output file behind.
        assertFalse(new File(out).exists());
    }
}
