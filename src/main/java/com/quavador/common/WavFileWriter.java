package com.quavador.common;

import com.quavador.AISampleRate;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 写 PCM WAV 文件；closeWav 时回填 RIFF 与 data 长度。
 */
public final class WavFileWriter {
    private final RandomAccessFile file;
    private int dataSize;

    private WavFileWriter(RandomAccessFile file) {
        this.file = file;
    }

    /**
     * 无法创建文件时返回 null
     */
    public static WavFileWriter createWavFileWriter(File out, AISampleRate sampleRate, int channels, int bytesPerSample) {
        try {
            RandomAccessFile raf = new RandomAccessFile(out, "rw");
            raf.setLength(0);
            int rate = sampleRate.getValue();
            raf.writeBytes("RIFF");
            raf.writeInt(0);
            raf.writeBytes("WAVEfmt ");
            raf.writeInt(Integer.reverseBytes(16));
            raf.writeShort(Short.reverseBytes((short) 1));
            raf.writeShort(Short.reverseBytes((short) channels));
            raf.writeInt(Integer.reverseBytes(rate));
            raf.writeInt(Integer.reverseBytes(rate * channels * bytesPerSample));
            raf.writeShort(Short.reverseBytes((short) (channels * bytesPerSample)));
            raf.writeShort(Short.reverseBytes((short) (8 * bytesPerSample)));
            raf.writeBytes("data");
            raf.writeInt(0);
            return new WavFileWriter(raf);
        } catch (IOException e) {
            Logger.warn("WavFileWriter", "create " + out + " failed: " + e);
            return null;
        }
    }

    public void writeWavData(byte[] data) {
        try {
            file.write(data);
            dataSize += data.length;
        } catch (IOException e) {
            Logger.warn("WavFileWriter", "write failed: " + e);
        }
    }

    public void closeWav() {
        try {
            file.seek(4);
            file.writeInt(Integer.reverseBytes(36 + dataSize));
            file.seek(40);
            file.writeInt(Integer.reverseBytes(dataSize));
            file.close();
        } catch (IOException e) {
            Logger.warn("WavFileWriter", "close failed: " + e);
        }
    }
}
