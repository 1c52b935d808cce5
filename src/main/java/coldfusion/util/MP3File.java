package coldfusion.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads the playing time of an MPEG audio (MP3) file. The time comes from a Xing/Info or VBRI
 * header when the first frame carries one, and otherwise from walking every frame, so constant
 * and variable bit rates both come out right.
 */
public class MP3File {

    public static class InvalidMP3FormatException extends Exception {
        private static final long serialVersionUID = 1L;

        public InvalidMP3FormatException(String message) {
            super(message);
        }
    }

    private static final int[][] BITRATES = {
        { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 }, // MPEG-1 layer I
        { 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },    // MPEG-1 layer II
        { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },     // MPEG-1 layer III
        { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },    // MPEG-2/2.5 layer I
        { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },         // MPEG-2/2.5 layer II, III
    };

    private static final int[][] SAMPLE_RATES = {
        { 11025, 12000, 8000 },  // MPEG-2.5
        null,
        { 22050, 24000, 16000 }, // MPEG-2
        { 44100, 48000, 32000 }, // MPEG-1
    };

    // how far from the start of the audio a first frame is looked for
    private static final int SYNC_SEARCH_LIMIT = 1 << 20;

    private final File file;
    private final double duration;

    public MP3File(String path) throws IOException, InvalidMP3FormatException {
        this.file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            FileChannel ch = raf.getChannel();
            long size = ch.size();
            if (size > Integer.MAX_VALUE) {
                throw new InvalidMP3FormatException("File too large for an MP3 file: " + path);
            }
            MappedByteBuffer buf = ch.map(FileChannel.MapMode.READ_ONLY, 0, size);
            this.duration = readDuration(buf, (int) size);
        } finally {
            raf.close();
        }
    }

    /** The playing time in seconds. */
    public double getDuration() {
        return duration;
    }

    private double readDuration(MappedByteBuffer buf, int size) throws InvalidMP3FormatException {
        int start = 0;
        // ID3v2 tag: "ID3", version, flags, then a 28-bit syncsafe size
        if (size >= 10 && buf.get(0) == 'I' && buf.get(1) == 'D' && buf.get(2) == '3') {
            int tagSize = ((buf.get(6) & 0x7f) << 21) | ((buf.get(7) & 0x7f) << 14)
                    | ((buf.get(8) & 0x7f) << 7) | (buf.get(9) & 0x7f);
            start = 10 + tagSize + ((buf.get(5) & 0x10) != 0 ? 10 : 0);
        }
        int end = size;
        // ID3v1 tag: the last 128 bytes start with "TAG"
        if (size - 128 >= start && buf.get(size - 128) == 'T' && buf.get(size - 127) == 'A' && buf.get(size - 126) == 'G') {
            end = size - 128;
        }

        int first = findFirstFrame(buf, start, end);
        if (first < 0) {
            throw new InvalidMP3FormatException("No MPEG audio frames found in " + file.getName());
        }
        int header = buf.getInt(first);

        long frames = vbrFrameCount(buf, first, header, end);
        if (frames > 0) {
            return frames * (double) samplesPerFrame(header) / sampleRate(header);
        }

        double seconds = 0;
        int pos = first;
        while (pos + 4 <= end) {
            int h = buf.getInt(pos);
            int len = frameLength(h);
            if (len > 0 && pos + len <= end) {
                seconds += (double) samplesPerFrame(h) / sampleRate(h);
                pos += len;
            } else if (len > 0) {
                // a last frame cut short still plays in part
                seconds += (double) samplesPerFrame(h) / sampleRate(h) * (end - pos) / len;
                break;
            } else {
                int next = findFirstFrame(buf, pos + 1, end);
                if (next < 0) {
                    break;
                }
                pos = next;
            }
        }
        return seconds;
    }

    // A frame header counts only when the frame after it starts with a matching header.
    private static int findFirstFrame(MappedByteBuffer buf, int from, int end) {
        int limit = (int) Math.min((long) end - 4, (long) from + SYNC_SEARCH_LIMIT);
        for (int pos = from; pos <= limit; pos++) {
            if ((buf.get(pos) & 0xff) != 0xff) {
                continue;
            }
            int h = buf.getInt(pos);
            int len = frameLength(h);
            if (len <= 0) {
                continue;
            }
            int next = pos + len;
            if (next + 4 > end) {
                // a file of one frame
                if (next <= end) {
                    return pos;
                }
                continue;
            }
            int h2 = buf.getInt(next);
            // same version, layer and sample rate
            if (frameLength(h2) > 0 && (h2 & 0xfffe0c00) == (h & 0xfffe0c00)) {
                return pos;
            }
        }
        return -1;
    }

    // Frame count from a Xing/Info or VBRI header in the first frame, or 0.
    private static long vbrFrameCount(MappedByteBuffer buf, int pos, int header, int end) {
        int version = (header >>> 19) & 3;
        boolean mono = ((header >>> 6) & 3) == 3;
        int sideInfo = version == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17);
        int x = pos + 4 + sideInfo;
        if (x + 12 <= end && (tagAt(buf, x, "Xing") || tagAt(buf, x, "Info"))) {
            int flags = buf.getInt(x + 4);
            if ((flags & 1) != 0) {
                return buf.getInt(x + 8) & 0xffffffffL;
            }
            return 0;
        }
        int v = pos + 4 + 32;
        if (v + 18 <= end && tagAt(buf, v, "VBRI")) {
            return buf.getInt(v + 14) & 0xffffffffL;
        }
        return 0;
    }

    private static boolean tagAt(MappedByteBuffer buf, int pos, String tag) {
        for (int i = 0; i < tag.length(); i++) {
            if (buf.get(pos + i) != tag.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static int sampleRate(int h) {
        int version = (h >>> 19) & 3;
        int idx = (h >>> 10) & 3;
        if (version == 1 || idx == 3) {
            return 0;
        }
        return SAMPLE_RATES[version][idx];
    }

    private static int samplesPerFrame(int h) {
        int version = (h >>> 19) & 3;
        int layer = (h >>> 17) & 3; // 3 = layer I, 2 = layer II, 1 = layer III
        if (layer == 3) {
            return 384;
        }
        if (layer == 2 || version == 3) {
            return 1152;
        }
        return 576;
    }

    // The frame's length in bytes, or 0 when h is no valid frame header.
    private static int frameLength(int h) {
        if ((h & 0xffe00000) != 0xffe00000) {
            return 0;
        }
        int version = (h >>> 19) & 3;
        int layer = (h >>> 17) & 3;
        int brIdx = (h >>> 12) & 0xf;
        int srIdx = (h >>> 10) & 3;
        if (version == 1 || layer == 0 || brIdx == 0 || brIdx == 15 || srIdx == 3) {
            return 0;
        }
        int table;
        if (version == 3) {
            table = 3 - layer; // layer I -> 0, II -> 1, III -> 2
        } else {
            table = layer == 3 ? 3 : 4;
        }
        int bitrate = BITRATES[table][brIdx] * 1000;
        int rate = sampleRate(h);
        int padding = (h >>> 9) & 1;
        if (layer == 3) {
            return (12 * bitrate / rate + padding) * 4;
        }
        return samplesPerFrame(h) / 8 * bitrate / rate + padding;
    }
}
