// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Binary NBT (GZIP-compressed, named root compound) as in .nbt structure files.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag m_128939_(InputStream in) throws IOException {
        // The caller's stream is left open here, while the game's reader closes it when done.
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        if (data.readByte() != 10) throw new IOException("Root tag must be a named compound tag");
        data.readUTF();
        return (CompoundTag) read(10, data, 0);
    }

    // Host-only: the writing side of m_128939_.
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        GZIPOutputStream gz = new GZIPOutputStream(out);
        DataOutputStream data = new DataOutputStream(gz);
        data.writeByte(10);
        data.writeUTF("");
        write(tag, data);
        data.flush();
        // Finishes the GZIP data but leaves the caller's stream open, whereas the game's writer
        // closes it.
        gz.finish();
    }

    private static Tag read(int id, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT tree too deep");
        switch (id) {
            case 1: return new NumericTag(1, in.readByte());
            case 2: return new NumericTag(2, in.readShort());
            case 3: return new NumericTag(3, in.readInt());
            case 4: return new NumericTag(4, in.readLong());
            case 5: return new NumericTag(5, in.readFloat());
            case 6: return new NumericTag(6, in.readDouble());
            case 7: case 11: case 12: {
                int n = in.readInt();
                if (n < 0) throw new IOException("Negative array size");
                long[] v = new long[n];
                for (int i = 0; i < n; i++) v[i] = id == 7 ? in.readByte() : id == 11 ? in.readInt() : in.readLong();
                return new ArrayTag(id, v);
            }
            case 8: return StringTag.m_129297_(in.readUTF());
            case 9: {
                int type = in.readByte();
                int n = in.readInt();
                ListTag l = new ListTag();
                if (type == 0 && n > 0) throw new IOException("Missing type on ListTag");
                for (int i = 0; i < n; i++) l.add(read(type, in, depth + 1));
                return l;
            }
            case 10: {
                CompoundTag c = new CompoundTag();
                for (int type; (type = in.readByte()) != 0; ) c.m_128365_(in.readUTF(), read(type, in, depth + 1));
                return c;
            }
            default: throw new IOException("Invalid tag id " + id);
        }
    }

    private static void write(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof NumericTag n) {
            switch (n.getId()) {
                case 1 -> out.writeByte(n.value().byteValue());
                case 2 -> out.writeShort(n.value().shortValue());
                case 3 -> out.writeInt(n.value().intValue());
                case 4 -> out.writeLong(n.value().longValue());
                case 5 -> out.writeFloat(n.value().floatValue());
                default -> out.writeDouble(n.value().doubleValue());
            }
        } else if (tag instanceof ArrayTag a) {
            long[] v = a.values();
            out.writeInt(v.length);
            for (long x : v) {
                if (a.getId() == 7) out.writeByte((int) x);
                else if (a.getId() == 11) out.writeInt((int) x);
                else out.writeLong(x);
            }
        } else if (tag instanceof StringTag s) {
            out.writeUTF(s.getAsString());
        } else if (tag instanceof ListTag l) {
            out.writeByte(l.isEmpty() ? 0 : l.elementType());
            out.writeInt(l.size());
            for (Tag t : l) write(t, out);
        } else if (tag instanceof CompoundTag c) {
            for (String k : c.keySet()) {
                Tag t = c.get(k);
                out.writeByte(t.getId());
                out.writeUTF(k);
                write(t, out);
            }
            out.writeByte(0);
        } else {
            throw new IOException("Cannot write " + tag);
        }
    }
}
