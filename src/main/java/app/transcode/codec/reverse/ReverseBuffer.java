package app.transcode.codec.reverse;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import app.transcode.jni.NativeFrameIndex;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the decoded frames of one group of pictures. The decoder renders into the Surface of its
 * ImageReader, and each frame is copied as I420 into the frame memory of NativeFrameIndex, turned
 * clockwise by the video's rotation so that it is stored upright.
 */
public class ReverseBuffer {

    public static class FrameEntry {
        public int bufferId;
        public int offset;
        public int size;
    }

    private static final long WAIT_MS = 100;

    public final long nativeHandle;
    public final long bufferHandle;
    /** The entries reserved for the current group, filled in order by nextFrame. */
    public List<FrameEntry> frames = new LinkedList<>();

    private final ImageReader imageReader;
    private final int width;
    private final int height;
    private final int rotation;
    private int next;

    /** width and height are the decoded picture's, rotation is 0, 90, 180 or 270. */
    public ReverseBuffer(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
        nativeHandle = NativeFrameIndex.createIndex();
        bufferHandle = NativeFrameIndex.createBuffer(width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2));
    }

    public Surface getSurface() {
        return imageReader.getSurface();
    }

    /** Starts a new group. */
    public void reset() {
        NativeFrameIndex.resetIndex(nativeHandle);
        next = 0;
    }

    /**
     * Stores the image the decoder has just rendered in the next entry, or returns null when no
     * image arrives or no entry is left.
     */
    public FrameEntry nextFrame() {
        Image image = imageReader.acquireNextImage();
        for (long waited = 0; image == null && waited < WAIT_MS; waited += 5) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
            image = imageReader.acquireNextImage();
        }
        if (image == null) return null;
        try {
            if (next >= frames.size()) return null;
            FrameEntry entry = frames.get(next++);
            ByteBuffer memory = NativeFrameIndex.frame(entry.offset);
            Image.Plane[] planes = image.getPlanes();
            copyPlane(planes[0], width, height, rotation, memory);
            copyPlane(planes[1], (width + 1) / 2, (height + 1) / 2, rotation, memory);
            copyPlane(planes[2], (width + 1) / 2, (height + 1) / 2, rotation, memory);
            entry.size = memory.position();
            return entry;
        } finally {
            image.close();
        }
    }

    /**
     * Copies a w x h plane turned clockwise by rotation: each stored pixel (x, y) is read from the
     * picture's pixel that lands there, so a 90 degree turn fills its rows from the picture's
     * columns, bottom to top.
     */
    private static void copyPlane(Image.Plane plane, int w, int h, int rotation, ByteBuffer out) {
        ByteBuffer in = plane.getBuffer();
        boolean turned = rotation == 90 || rotation == 270;
        int outW = turned ? h : w;
        int outH = turned ? w : h;
        for (int y = 0; y < outH; y++) {
            for (int x = 0; x < outW; x++) {
                int srcX = rotation == 90 ? y : rotation == 180 ? w - 1 - x : rotation == 270 ? w - 1 - y : x;
                int srcY = rotation == 90 ? h - 1 - x : rotation == 180 ? h - 1 - y : rotation == 270 ? x : y;
                out.put(in.get(srcY * plane.getRowStride() + srcX * plane.getPixelStride()));
            }
        }
    }

    public void release() {
        imageReader.close();
        NativeFrameIndex.release(nativeHandle, bufferHandle);
    }
}
