package com.telmevik.gifutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a GIF from a stream into its frames and shows them one after the other, each for its
 * own delay, in a loop.
 */
public class GifDecoderView extends ImageView {

    private static final int DEFAULT_DELAY_MILLIS = 100;

    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int currentFrame = 0;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            currentFrame = (currentFrame + 1) % frames.size();
            setImageBitmap(frames.get(currentFrame));
            handler.postDelayed(this, delays.get(currentFrame));
        }
    };

    public GifDecoderView(Context context, InputStream stream) {
        super(context);
        try {
            decode(readAll(stream));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        if (!frames.isEmpty()) {
            setImageBitmap(frames.get(0));
            if (frames.size() > 1) {
                handler.postDelayed(nextFrame, delays.get(0));
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(nextFrame);
        super.onDetachedFromWindow();
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int u16(byte[] d, int p) {
        return (d[p] & 0xff) | (d[p + 1] & 0xff) << 8;
    }

    private static int[] colorTable(byte[] d, int p, int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++, p += 3) {
            table[i] = 0xff000000 | (d[p] & 0xff) << 16 | (d[p + 1] & 0xff) << 8 | (d[p + 2] & 0xff);
        }
        return table;
    }

    /**
     * Reads the logical screen, then each image with its graphic control (delay, transparency),
     * drawing each over the previous canvas.
     */
    private void decode(byte[] d) {
        if (d.length < 13 || d[0] != 'G' || d[1] != 'I' || d[2] != 'F') {
            throw new IllegalArgumentException("not a GIF");
        }
        int width = u16(d, 6), height = u16(d, 8), flags = d[10] & 0xff;
        int p = 13;
        int[] globalTable = null;
        if ((flags & 0x80) != 0) {
            int size = 2 << (flags & 7);
            globalTable = colorTable(d, p, size);
            p += 3 * size;
        }
        int[] canvas = new int[width * height];
        int delay = DEFAULT_DELAY_MILLIS, transparent = -1;
        while (p < d.length) {
            int block = d[p++] & 0xff;
            if (block == 0x21) { // extension
                int label = d[p++] & 0xff;
                if (label == 0xf9) {
                    int gceFlags = d[p + 1] & 0xff;
                    int centis = u16(d, p + 2);
                    delay = centis > 0 ? centis * 10 : DEFAULT_DELAY_MILLIS;
                    transparent = (gceFlags & 1) != 0 ? d[p + 4] & 0xff : -1;
                }
                while (d[p] != 0) p += (d[p] & 0xff) + 1;
                p++;
            } else if (block == 0x2c) { // image
                int ix = u16(d, p), iy = u16(d, p + 2), iw = u16(d, p + 4), ih = u16(d, p + 6);
                int imageFlags = d[p + 8] & 0xff;
                p += 9;
                int[] table = globalTable;
                if ((imageFlags & 0x80) != 0) {
                    int size = 2 << (imageFlags & 7);
                    table = colorTable(d, p, size);
                    p += 3 * size;
                }
                int minCodeSize = d[p++] & 0xff;
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                while (d[p] != 0) {
                    data.write(d, p + 1, d[p] & 0xff);
                    p += (d[p] & 0xff) + 1;
                }
                p++;
                byte[] pixels = lzw(data.toByteArray(), minCodeSize, iw * ih);
                boolean interlaced = (imageFlags & 0x40) != 0;
                for (int i = 0; i < iw * ih; i++) {
                    int index = pixels[i] & 0xff;
                    if (index == transparent) continue;
                    int row = interlaced ? interlacedRow(i / iw, ih) : i / iw;
                    int x = ix + i % iw, y = iy + row;
                    if (x < width && y < height) canvas[y * width + x] = table[index];
                }
                frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
                delays.add(delay);
                delay = DEFAULT_DELAY_MILLIS;
                transparent = -1;
            } else { // trailer
                break;
            }
        }
    }

    /** Maps the n-th stored row of an interlaced image to its row on screen. */
    private static int interlacedRow(int n, int height) {
        int[] starts = {0, 4, 2, 1}, steps = {8, 8, 4, 2};
        for (int pass = 0; pass < 4; pass++) {
            int rows = (height - starts[pass] + steps[pass] - 1) / steps[pass];
            if (n < rows) return starts[pass] + n * steps[pass];
            n -= rows;
        }
        return n;
    }

    private static byte[] lzw(byte[] data, int minCodeSize, int pixelCount) {
        byte[] out = new byte[pixelCount];
        int clear = 1 << minCodeSize, end = clear + 1;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        int codeSize = minCodeSize + 1, available = clear + 2, old = -1, first = 0;
        int bits = 0, datum = 0, pos = 0, n = 0;
        for (int c = 0; c < clear; c++) suffix[c] = (byte) c;
        while (n < pixelCount) {
            while (bits < codeSize) {
                if (pos >= data.length) return out;
                datum |= (data[pos++] & 0xff) << bits;
                bits += 8;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                available = clear + 2;
                old = -1;
                continue;
            }
            if (code == end) break;
            if (old == -1) {
                out[n++] = suffix[code];
                old = first = code;
                continue;
            }
            int in = code, top = 0;
            if (code >= available) {
                stack[top++] = (byte) first;
                code = old;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;
            if (available < 4096) {
                prefix[available] = (short) old;
                suffix[available] = (byte) first;
                available++;
                if ((available & ((1 << codeSize) - 1)) == 0 && available < 4096) codeSize++;
            }
            old = in;
            while (top > 0 && n < pixelCount) out[n++] = stack[--top];
        }
        return out;
    }
}
