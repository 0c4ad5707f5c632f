/*
 * Collects encoded bytes in memory but refuses any write that would push the total past a fixed
 * cap of 1 to 262144 bytes, throwing the capture Limit exception instead of growing.
 */
package org.bratedex.android;

import java.io.ByteArrayOutputStream;

final class MdoBrowserCaptureBuffer extends ByteArrayOutputStream {

    private final int maximum;

    MdoBrowserCaptureBuffer(int maximum) {
        // The starting array is at most 4096 bytes, and Math.max keeps the super call legal before
        // the range check runs; a limit of 0 builds a 1-byte array and then throws.
        super(Math.min(4096, Math.max(1, maximum)));
        if (maximum < 1 || maximum > 262144) {
            throw new IllegalArgumentException("Invalid capture byte limit");
        }
        this.maximum = maximum;
    }

    @Override
    public synchronized void write(int value) {
        if (count == maximum) {
            throw new MdoBrowserCapture.Limit();
        }
        super.write(value);
    }

    @Override
    public synchronized void write(byte[] bytes, int offset, int length) {
        if (bytes == null) {
            throw new NullPointerException();
        }
        if (offset < 0 || length < 0 || offset > bytes.length - length) {
            throw new IndexOutOfBoundsException();
        }
        // Comparing with the room left avoids overflow in count + length; a 10-byte write with 5
        // bytes of room throws before any byte is stored.
        if (length > maximum - count) {
            throw new MdoBrowserCapture.Limit();
        }
        super.write(bytes, offset, length);
    }
}
