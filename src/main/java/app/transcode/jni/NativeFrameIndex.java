package app.transcode.jni;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Slot index and frame memory for the reverse job, kept in Java. An index handle counts the slots
 * handed out since its last reset; a buffer handle owns one frame-sized block per slot. Every
 * block has its own offset in one space shared by all buffers, so a frame is found by its offset
 * alone.
 */
public final class NativeFrameIndex {

    private static final Map<Long, int[]> indexes = new HashMap<>();
    private static final Map<Long, FrameMemory> buffers = new HashMap<>();
    private static final Map<Integer, ByteBuffer> blocks = new HashMap<>();
    private static long nextHandle = 1;
    private static int nextOffset = 0;

    private static final class FrameMemory {
        final int frameSize;
        final List<Integer> offsets = new ArrayList<>();

        FrameMemory(int frameSize) {
            this.frameSize = frameSize;
        }
    }

    private NativeFrameIndex() {}

    public static synchronized long createIndex() {
        indexes.put(nextHandle, new int[1]);
        return nextHandle++;
    }

    public static synchronized long createBuffer(int frameSize) {
        buffers.put(nextHandle, new FrameMemory(frameSize));
        return nextHandle++;
    }

    /** The next nextSlot call hands out slot 0 again, reusing its block. */
    public static synchronized void resetIndex(long nativeHandle) {
        indexes.get(nativeHandle)[0] = 0;
    }

    /**
     * Hands out the next slot: its number into index[0] and its block's offset into pos[0].
     */
    public static synchronized void nextSlot(int[] index, int[] pos, long nativeHandle, long bufferHandle) {
        int slot = indexes.get(nativeHandle)[0]++;
        FrameMemory memory = buffers.get(bufferHandle);
        if (slot == memory.offsets.size()) {
            if (blocks.isEmpty()) nextOffset = 0;
            blocks.put(nextOffset, ByteBuffer.allocateDirect(memory.frameSize));
            memory.offsets.add(nextOffset);
            nextOffset += memory.frameSize;
        }
        index[0] = slot;
        pos[0] = memory.offsets.get(slot);
    }

    /** The block at offset, from its start to its end. */
    public static synchronized ByteBuffer frame(int offset) {
        ByteBuffer block = blocks.get(offset).duplicate();
        block.clear();
        return block;
    }

    public static synchronized void release(long nativeHandle, long bufferHandle) {
        indexes.remove(nativeHandle);
        FrameMemory memory = buffers.remove(bufferHandle);
        if (memory != null) {
            for (Integer offset : memory.offsets) blocks.remove(offset);
        }
    }
}
