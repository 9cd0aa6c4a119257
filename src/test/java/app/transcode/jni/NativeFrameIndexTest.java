/*
 * Exercises the native frame index through its static calls: two separate index and buffer pairs
 * are created, slots are taken with nextSlot, and bytes are written through the frame view of a
 * returned position. The test then resets one index and checks that the same slots and positions
 * come back in the same order with earlier data intact, before releasing both pairs.
 */
package app.transcode.jni;

import org.junit.Test;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NativeFrameIndexTest {

    @Test
    public void slotsAreReusedAfterResetAndBlocksNeverOverlap() {
        long index = NativeFrameIndex.createIndex();
        long buffer = NativeFrameIndex.createBuffer(16);
        long otherIndex = NativeFrameIndex.createIndex();
        long otherBuffer = NativeFrameIndex.createBuffer(16);
        // One-element arrays act as out-parameters that nextSlot fills with the slot number and
        // the block position.
        int[] slot = new int[1];
        int[] pos = new int[1];

        NativeFrameIndex.nextSlot(slot, pos, index, buffer);
        int first = pos[0];
        NativeFrameIndex.nextSlot(slot, pos, index, buffer);
        int second = pos[0];
        assertEquals(1, slot[0]);
        NativeFrameIndex.frame(second).put(new byte[] {7, 8, 9});
        NativeFrameIndex.nextSlot(slot, pos, otherIndex, otherBuffer);
        int other = pos[0];
        // Every pair of positions is at least 16 apart, so no handed-out 16-byte block overlaps
        // another, even across the two index and buffer pairs.
        assertTrue(Math.abs(other - first) >= 16 && Math.abs(other - second) >= 16 && Math.abs(second - first) >= 16);

        NativeFrameIndex.resetIndex(index);
        NativeFrameIndex.nextSlot(slot, pos, index, buffer);
        assertEquals(0, slot[0]);
        assertEquals(first, pos[0]);
        NativeFrameIndex.nextSlot(slot, pos, index, buffer);
        assertEquals(second, pos[0]);
        ByteBuffer frame = NativeFrameIndex.frame(second);
        assertEquals(16, frame.remaining());
        // The 9 written at offset 2 before the reset survives, so resetting reuses slots without
        // clearing the buffer.
        assertEquals(9, frame.get(2));

        NativeFrameIndex.release(index, buffer);
        NativeFrameIndex.release(otherIndex, otherBuffer);
    }
}
