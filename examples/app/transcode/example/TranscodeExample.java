package app.transcode.example;

import app.transcode.TranscodingImpl;

import com.netease.transcoding.TranscodingAPI.TranOut;
import com.netease.transcoding.TranscodingAPI.TranScale;
import com.netease.transcoding.TranscodingAPI.TranSource;
import com.netease.transcoding.TranscodingAPI.TranscodePara;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does, with Robolectric as the app: init with its key, read the input's media info,
 * transcode it at half size and print the return code.
 */
@RunWith(RobolectricTestRunner.class)
public class TranscodeExample {

    @Test
    public void run() {
        String in = System.getProperty("example.in");
        String out = System.getProperty("example.out");
        TranscodingImpl transcoding = new TranscodingImpl();
        transcoding.init(RuntimeEnvironment.getApplication(), System.getProperty("example.key"));
        System.out.println(transcoding.getMediaInfo(in));

        TranscodePara para = new TranscodePara();
        para.setSource(new TranSource(in));
        para.setOut(new TranOut(out, (current, total) -> System.out.println("progress " + current + " / " + total)));
        para.setScale(new TranScale(0.5f));
        System.out.println("VODProcess returned " + transcoding.VODProcess(para));
    }
}
