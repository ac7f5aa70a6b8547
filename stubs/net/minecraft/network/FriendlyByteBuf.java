// Stand-in for Minecraft 1.20.1 under its SRG names, not packaged into the mod's jar.
// Writes and reads real bytes through Netty's ByteBuf, in the game's formats.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FriendlyByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;
    /**
     * Every call goes to this wrapped buffer; Minecraft's FriendlyByteBuf itself extends ByteBuf,
     * which this stub does not.
     */
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    /** writeVarInt: seven bits a byte, low bits first. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    /** readUUID */
    public UUID m_130259_() { return new UUID(source.readLong(), source.readLong()); }

    /** writeUtf: VarInt byte length, then the UTF-8 bytes. */
    public FriendlyByteBuf m_130070_(String s) {
        if (s.length() > MAX_STRING_LENGTH) throw new RuntimeException("String too big (was " + s.length() + " characters, max " + MAX_STRING_LENGTH + ")");
        // Minecraft also throws when the encoded bytes exceed three times the limit; this stub
        // checks only the character count.
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** readUtf */
    public String m_130277_() {
        int len = m_130242_();
        // Minecraft also rejects a decoded string longer than 32767 characters; this stub checks
        // only the byte length.
        if (len < 0 || len > MAX_STRING_LENGTH * 3) throw new RuntimeException("Bad string length " + len);
        String s = source.toString(source.readerIndex(), len, StandardCharsets.UTF_8);
        source.skipBytes(len);
        return s;
    }

    public ByteBuf writeDouble(double v) { return source.writeDouble(v); }
    public double readDouble() { return source.readDouble(); }
    public ByteBuf writeFloat(float v) { return source.writeFloat(v); }
    public float readFloat() { return source.readFloat(); }
    public int readableBytes() { return source.readableBytes(); }
}
