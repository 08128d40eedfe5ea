/*
 * Turns the bytes of a Redis DUMP of a hash into a LinkedHashMap in stored order. decode reads the
 * type byte and collects field and value byte arrays alternately into one list, reading
 * length-prefixed RDB strings for a plain hash or walking the entries of a listpack, then pairs
 * them up. The version and checksum bytes after the object are never read or checked.
 */
package com.calvatro.project.support.generalcache.wrapper.decode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.SerializationUtils;

/**
 * Decodes the reply of Redis DUMP for a hash: [RDB type][object][RDB version][CRC64], with the types
 * Redis 7 writes for a hash (plain hash and listpack). Fields come out as UTF-8 strings and values
 * Java-deserialised, the way the cache proxy stores them. A missing key (null) gives null.
 */
public final class RedisRDBDecoder {

    private static final int RDB_TYPE_HASH = 4;

    private static final int RDB_TYPE_HASH_LISTPACK = 16;

    private RedisRDBDecoder() {
    }

    public static <K, V> Map<K, V> decode(byte[] dump) {
        if (null == dump) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(dump);
        int type = in.get() & 0xFF;
        List<byte[]> items = new ArrayList<>();
        if (type == RDB_TYPE_HASH) {
            // A plain hash stores its pair count, so twice that many strings follow: a count of 3
            // reads 6 strings.
            for (long n = 2 * length(in.get() & 0xFF, in); n > 0; n--) {
                items.add(string(in));
            }
        } else if (type == RDB_TYPE_HASH_LISTPACK) {
            // The listpack arrives wrapped in one RDB string, possibly LZF-compressed, and is
            // walked in a buffer of its own.
            listpack(ByteBuffer.wrap(string(in)), items);
        } else {
            throw new IllegalArgumentException("not a hash, RDB type " + type);
        }
        Map<K, V> map = new LinkedHashMap<>();
        // Even indexes are fields and the next item their value, so items f1, v1, f2, v2 give f1
        // to v1 and f2 to v2; a repeated field keeps the later value.
        for (int i = 0; i < items.size(); i += 2) {
            map.put((K) new String(items.get(i), StandardCharsets.UTF_8), (V) SerializationUtils.deserialize(items.get(i + 1)));
        }
        return map;
    }

    /** RDB length: 6 or 14 bits in the first bytes, or 32/64 bits big-endian after 0x80/0x81. */
    private static long length(int first, ByteBuffer in) {
        // The top two bits pick the form: 00 keeps the low 6 bits, so 0x05 is 5; 01 joins them
        // with the next byte, so 0x41 0x02 is 258; otherwise 0x80 reads an unsigned 32-bit value
        // and any other byte a 64-bit one.
        switch (first >> 6) {
            case 0:
                return first & 0x3F;
            case 1:
                return (first & 0x3F) << 8 | in.get() & 0xFF;
            default:
                return first == 0x80 ? in.getInt() & 0xFFFFFFFFL : in.getLong();
        }
    }

    /** RDB string: plain, an 8/16/32-bit integer (little-endian) or LZF-compressed. */
    private static byte[] string(ByteBuffer in) {
        int first = in.get() & 0xFF;
        if (first >> 6 != 3) {
            return bytes(in, (int) length(first, in));
        }
        switch (first & 0x3F) {
            case 0:
            case 1:
            case 2:
                // Encodings 0, 1 and 2 hold 1, 2 and 4 byte integers and come back as decimal
                // text: encoding 1 with bytes 0x2C 0x01 gives "300".
                return number(little(in, 1 << (first & 0x3F)));
            case 3:
                int compressed = (int) length(in.get() & 0xFF, in);
                int size = (int) length(in.get() & 0xFF, in);
                return lzf(bytes(in, compressed), size);
            default:
                throw new IllegalArgumentException("unknown RDB string encoding " + first);
        }
    }

    /** Listpack: [total bytes:4][count:2] entries (encoding, data, back length) and 0xFF. */
    private static void listpack(ByteBuffer lp, List<byte[]> items) {
        // Skips the 4-byte total size and 2-byte count; entries are read until the 0xFF end byte
        // instead.
        lp.position(6);
        int first;
        while ((first = lp.get() & 0xFF) != 0xFF) {
            int start = lp.position() - 1;
            if (first < 0x80) {
                items.add(number(first));
            } else if (first < 0xC0) {
                items.add(bytes(lp, first & 0x3F));
            } else if (first < 0xE0) {
                // A 13-bit signed integer from 5 bits and the next byte; shifting left then right
                // by 19 sign-extends bit 12, so 0xDF 0xFF gives -1.
                items.add(number(((first & 0x1F) << 8 | lp.get() & 0xFF) << 19 >> 19));
            } else if (first < 0xF0) {
                items.add(bytes(lp, (first & 0x0F) << 8 | lp.get() & 0xFF));
            } else if (first == 0xF0) {
                items.add(bytes(lp, (int) little(lp, 4)));
            } else {
                items.add(number(little(lp, new int[]{2, 3, 4, 8}[first - 0xF1])));
            }
            // The back length after an entry is skipped, not read; it takes one byte up to 127 and
            // one more per 7 bits, so a 200-byte entry has 2.
            int size = lp.position() - start;
            lp.position(lp.position() + (size <= 127 ? 1 : size < 16383 ? 2 : size < 2097151 ? 3 : size < 268435455 ? 4 : 5));
        }
    }

    private static long little(ByteBuffer in, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value |= (in.get() & 0xFFL) << (8 * i);
        }
        // Shifting to the top of the long and back sign-extends the value: bytes 0xFF 0xFF give
        // 0xFFFF, then -1.
        return value << (64 - 8 * size) >> (64 - 8 * size);
    }

    private static byte[] number(long value) {
        return Long.toString(value).getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] bytes(ByteBuffer in, int size) {
        byte[] bytes = new byte[size];
        in.get(bytes);
        return bytes;
    }

    private static byte[] lzf(byte[] in, int size) {
        byte[] out = new byte[size];
        // A control byte below 32 copies ctrl+1 literal bytes; otherwise the top 3 bits give a
        // length (7 adds the next byte), a back offset comes from the low 5 bits and the next
        // byte, and len+2 bytes copy one at a time so overlapping runs repeat, e.g. 0x20 0x00
        // writes the previous byte three times.
        for (int i = 0, o = 0; i < in.length; ) {
            int ctrl = in[i++] & 0xFF;
            if (ctrl < 32) {
                System.arraycopy(in, i, out, o, ++ctrl);
                i += ctrl;
                o += ctrl;
            } else {
                int len = ctrl >> 5;
                if (len == 7) {
                    len += in[i++] & 0xFF;
                }
                int ref = o - ((ctrl & 0x1F) << 8) - (in[i++] & 0xFF) - 1;
                for (len += 2; len > 0; len--) {
                    out[o++] = out[ref++];
                }
            }
        }
        return out;
    }
}
