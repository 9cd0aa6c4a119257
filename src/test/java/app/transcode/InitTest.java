/*
 * Checks that init returns false for both keys tried while still writing to transcoding.log. It
 * also checks that a VODProcess call afterwards returns 1 and creates no output file, and that
 * unInit clears the impl's context.
 */
package app.transcode;

import android.content.Context;

import com.netease.transcoding.TranscodingAPI.TranOut;
import com.netease.transcoding.TranscodingAPI.TranSource;
import com.netease.transcoding.TranscodingAPI.TranscodePara;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void initRefusesEveryKeyAndTheJobsStayLocked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TranscodingImpl impl = new TranscodingImpl();
        assertFalse(impl.init(context, ""));
        assertFalse(impl.init(context, "3f9a-77c1-b2e0-5d14"));
        // This only passes if init opened LogUtil's file in the app's files folder and wrote at
        // least one line to it.
        assertTrue(new File(context.getFilesDir(), "transcoding.log").length() > 0);

        TranscodePara para = new TranscodePara();
        para.setSource(new TranSource(Clips.clip(tmp.getRoot(), "a.mp4", 640, 480, 1, true)));
        String out = new File(tmp.getRoot(), "out.mp4").getPath();
        para.setOut(new TranOut(out, null));
        // 1 is the code SnapshotTest and VideoReverseTest get when LicenseManager's ready flag is
        // false, and this test never sets that flag.
        assertEquals(1, impl.VODProcess(para));
        assertFalse(new File(out).exists());

        impl.unInit();
        assertNull(impl.context);
    }
}
