package gps.icd153;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * ICD-153 frames: little-endian 16-bit words. The header is 0x81FF, the message id, the data
 * word count N, the flags and a checksum; when N > 0, N data words and their checksum follow.
 * Each checksum makes its words sum to 0 modulo 65536.
 */
public final class Icd153Formatter {
    public static final int HEADER = 0x81FF;
    /**
     * Five header words of two bytes each.
     */
    public static final int HEADER_BYTES = 10;
    public static final int RESET = 5001;
    public static final int POSITION = 5040;
    public static final int RANGE = 5051;
    public static final String OVERRIDE_FOLDER = "icd153";

    private Icd153Formatter() {
    }

    public static byte[] encode(final int id, final int... data) {
        final int n = data.length;
        // With N = 0 a frame is 10 bytes; with N = 5 it is 10 + 5 * 2 + 2 = 22 bytes.
        final byte[] frame = new byte[HEADER_BYTES + (n > 0 ? 2 * n + 2 : 0)];
        final int[] header = {HEADER, id, n, 0};
        put(frame, 0, header);
        // put keeps the low 16 bits of the negated sum. A header summing to 0x1234 gets 0xEDCC,
        // since 0x1234 + 0xEDCC = 0x10000.
        put(frame, 8, -sum(header));
        if (n > 0) {
            put(frame, HEADER_BYTES, data);
            put(frame, HEADER_BYTES + 2 * n, -sum(data));
        }
        return frame;
    }

    /**
     * The length of the frame whose header starts at off; 0 when more bytes are needed to tell,
     * -1 when no valid header starts there.
     */
    public static int frameLength(final byte[] b, final int off, final int len) {
        if (len < HEADER_BYTES) {
            return 0;
        }
        // Only the header checksum is checked here. The data checksum is checked in decode.
        if (word(b, off) != HEADER || sum(words(b, off, 5)) != 0) {
            return -1;
        }
        // N can be up to 65535 words, so a frame can take up to 10 + 131070 + 2 = 131082 bytes.
        final int n = word(b, off + 4);
        final int total = HEADER_BYTES + (n > 0 ? 2 * n + 2 : 0);
        return len < total ? 0 : total;
    }

    /** The message id followed by its data words, or null when the bytes are not a valid frame. */
    public static int[] decode(final byte[] b, final int off, final int len) {
        final int total = frameLength(b, off, len);
        if (total <= 0) {
            return null;
        }
        final int n = word(b, off + 4);
        if (n > 0 && sum(words(b, off + HEADER_BYTES, n + 1)) != 0) {
            return null;
        }
        // Starts one word early, at the header checksum, so the array has n + 1 slots. Slot 0 is
        // then overwritten with the id.
        final int[] message = words(b, off + HEADER_BYTES - 2, n + 1);
        message[0] = word(b, off + 2);
        return message;
    }

    public static int word(final byte[] b, final int off) {
        // Low byte first: the bytes ff 81 give 0x81FF.
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    /** A signed 32-bit value sent as two words, the low word first. */
    public static int int32(final int low, final int high) {
        // Only the low 16 bits of low count, and the shift drops the upper bits of high. High 7342
        // and low 7688 give 481173000; high 0xFFFF and low 0 give -65536.
        return high << 16 | low & 0xFFFF;
    }

    public static File[] overrideFiles(final Context context) {
        final File[] files = new File(context.getExternalFilesDir(null), OVERRIDE_FOLDER).listFiles();
        // A missing or unreadable folder gives no files.
        if (files == null) {
            return new File[0];
        }
        // Sorted by path name.
        Arrays.sort(files);
        return files;
    }

    public static boolean hasOverrideFiles(final Context context) {
        return overrideFiles(context).length > 0;
    }

    /** Reads an override file, the id and then the data words in decimal, as one frame. */
    public static byte[] readMessage(final File file) throws FileNotFoundException {
        try (Scanner in = new Scanner(file)) {
            // An empty file or a non-integer first token throws a RuntimeException from Scanner.
            final int id = in.nextInt();
            final List<Integer> data = new ArrayList<>();
            // Reading stops at the first token that is not an integer. Each value keeps only its
            // low 16 bits once encoded, so 65537 is sent as 1.
            while (in.hasNextInt()) {
                data.add(in.nextInt());
            }
            final int[] words = new int[data.size()];
            for (int i = 0; i < words.length; i++) {
                words[i] = data.get(i);
            }
            return encode(id, words);
        }
    }

    private static int[] words(final byte[] b, final int off, final int count) {
        final int[] w = new int[count];
        for (int i = 0; i < count; i++) {
            w[i] = word(b, off + 2 * i);
        }
        return w;
    }

    private static int sum(final int[] words) {
        int s = 0;
        for (final int w : words) {
            s += w;
        }
        // Sum modulo 65536. A valid header, or a data block with its checksum, sums to 0.
        return s & 0xFFFF;
    }

    private static void put(final byte[] b, final int off, final int... words) {
        for (int i = 0; i < words.length; i++) {
            b[off + 2 * i] = (byte) words[i];
            b[off + 2 * i + 1] = (byte) (words[i] >> 8);
        }
    }
}
