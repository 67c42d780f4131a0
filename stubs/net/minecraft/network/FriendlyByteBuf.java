// Stand-in for the game (Minecraft), for running Bookwright outside it.
// A growable byte buffer (write at the end, read from a read index); no netty.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf {
    private byte[] data;
    private int writeIndex;
    private int readIndex;

    // Host-only: an empty buffer, or one holding the given bytes.
    public FriendlyByteBuf() {
        this(new byte[0]);
    }

    public FriendlyByteBuf(byte[] bytes) {
        this.data = bytes.clone();
        this.writeIndex = bytes.length;
    }

    public int readableBytes() {
        return writeIndex - readIndex;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, writeIndex);
    }

    private FriendlyByteBuf writeByte(int b) {
        if (writeIndex == data.length) data = Arrays.copyOf(data, Math.max(16, data.length * 2));
        data[writeIndex++] = (byte) b;
        return this;
    }

    private byte readByte() {
        if (readIndex >= writeIndex) throw new IndexOutOfBoundsException("No more bytes to read");
        return data[readIndex++];
    }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int m_130242_() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new RuntimeException("VarInt too big");
    }

    public FriendlyByteBuf m_130070_(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // Only the UTF-8 byte count is checked, and the error is an IllegalArgumentException; the
        // game's writeUtf also rejects strings over 32767 characters, with an EncoderException.
        if (bytes.length > 32767 * 3) throw new IllegalArgumentException("String too big (" + bytes.length + " bytes)");
        m_130130_(bytes.length);
        for (byte b : bytes) writeByte(b);
        return this;
    }

    public String m_130277_() {
        int n = m_130242_();
        // Throws IllegalArgumentException and sets no maximum length, whereas the game's readUtf
        // throws a DecoderException for lengths over its limit.
        if (n < 0 || n > readableBytes()) throw new IllegalArgumentException("Bad string length " + n);
        String s = new String(data, readIndex, n, StandardCharsets.UTF_8);
        readIndex += n;
        return s;
    }

    public FriendlyByteBuf m_130085_(ResourceLocation id) {
        return m_130070_(id.toString());
    }

    public ResourceLocation m_130281_() {
        return new ResourceLocation(m_130277_());
    }
}
