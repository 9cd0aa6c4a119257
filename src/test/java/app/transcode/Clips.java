package app.transcode;

import com.netease.transcoding.MediaMetadata.MetaData;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.javacpp.Loader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Makes test clips with ffmpeg's lavfi sources. */
final class Clips {

    private Clips() {}

    /** A testsrc picture at 25 fps and, with audio, a sine tone. */
    static String clip(File dir, String name, int width, int height, double seconds, boolean audio) throws Exception {
        return clip(dir, name, "testsrc=size=" + width + "x" + height + ":rate=25:duration=" + seconds, seconds, audio);
    }

    /** The lavfi video source and, with audio, a sine tone. */
    static String clip(File dir, String name, String video, double seconds, boolean audio) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i", video));
        if (audio) args.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
        args.addAll(Arrays.asList("-c:v", "mpeg4", "-q:v", "5"));
        return run(new File(dir, name), args);
    }

    /** A copy of src that asks players to turn it by degrees, counter-clockwise. */
    static String rotated(File dir, String name, String src, int degrees) throws Exception {
        return run(new File(dir, name), Arrays.asList("-display_rotation", String.valueOf(degrees), "-i", src, "-c", "copy"));
    }

    /** A sine tone alone. */
    static String tone(File dir, String name, double seconds) throws Exception {
        return run(new File(dir, name), Arrays.asList("-f", "lavfi", "-i", "sine=frequency=880:duration=" + seconds));
    }

    /** The mean luma of the frame at seconds. */
    static double luma(String path, double seconds) throws Exception {
        File gray = new File(run(new File(path + "." + seconds + ".gray"), Arrays.asList("-ss", String.valueOf(seconds),
                "-i", path, "-frames:v", "1", "-pix_fmt", "gray", "-f", "rawvideo")));
        byte[] pixels = Files.readAllBytes(gray.toPath());
        long sum = 0;
        for (byte b : pixels) sum += b & 0xff;
        return (double) sum / pixels.length;
    }

    private static String run(File out, List<String> args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(Loader.load(ffmpeg.class), "-y", "-v", "error"));
        cmd.addAll(args);
        cmd.add(out.getPath());
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        assertEquals("ffmpeg " + cmd, 0, p.waitFor());
        return out.getPath();
    }

    static void assertMedia(MetaData meta, int width, int height, int durationMs) {
        assertEquals(width, meta.width);
        assertEquals(height, meta.height);
        assertEquals(durationMs, meta.duration, 150);
    }
}
