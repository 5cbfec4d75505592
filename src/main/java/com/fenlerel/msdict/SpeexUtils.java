/*
 * Turns an Ogg Speex stream into a playing AudioTrack: readPackets splits the Ogg pages into
 * packets, and createAudioTrack takes the Speex header from the first packet, decodes each audio
 * packet into 16-bit PCM and gives all of it to one static track. Any read or decode failure ends
 * in null rather than an exception.
 */
package com.fenlerel.msdict;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.xiph.speex.SpeexDecoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Ogg Speex sound: the Ogg pages are read here, the Speex frames decoded with JSpeex.
 */
public class SpeexUtils {

    /**
     * Decodes the stream and starts playing it; null when it is not Ogg Speex.
     */
    public static AudioTrack createAudioTrack(InputStream in) {
        // An empty stream makes packets.get(0) throw, and so does a header too short for the
        // offsets read below; both are RuntimeExceptions caught at the end, so the caller gets
        // null.
        try {
            List<byte[]> packets = readPackets(in);
            byte[] header = packets.get(0);
            if (!new String(header, 0, 8, "US-ASCII").equals("Speex   ")) {
                return null;
            }
            int rate = littleEndian(header, 36);
            int mode = littleEndian(header, 40);
            int frameSize = littleEndian(header, 56);
            int frames = Math.max(1, littleEndian(header, 64));
            SpeexDecoder decoder = new SpeexDecoder();
            decoder.init(mode, rate, 1, true);

            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            // One buffer holds every frame of a packet, frameSize samples each, so its size is
            // frameSize times the frames per packet, which is taken as at least 1.
            short[] samples = new short[frameSize * frames];
            // packet 1 holds the comments; audio follows
            for (int i = 2; i < packets.size(); i++) {
                byte[] packet = packets.get(i);
                decoder.processData(packet, 0, packet.length);
                for (int f = 1; f < frames; f++) {
                    decoder.processData(false);
                }
                int count = decoder.getProcessedData(samples, 0);
                for (int s = 0; s < count; s++) {
                    // Each sample becomes two bytes, low byte first; for -2 (0xFFFE) that is 0xFE
                    // and then 0xFF.
                    pcm.write(samples[s] & 0xFF);
                    pcm.write((samples[s] >> 8) & 0xFF);
                }
            }
            byte[] data = pcm.toByteArray();
            // A static track gets its whole buffer up front, so the buffer size is the decoded
            // length; the floor of 2 bytes, one mono sample, keeps the size above zero when no
            // audio packet decoded.
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(data.length, 2), AudioTrack.MODE_STATIC);
            track.write(data, 0, data.length);
            track.play();
            return track;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The packets of an Ogg stream: pages of "OggS", a 27-byte header, a segment table; segments
     * shorter than 255 bytes end a packet.
     */
    static List<byte[]> readPackets(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        List<byte[]> packets = new ArrayList<>();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        byte[] header = new byte[27];
        while (true) {
            try {
                in.readFully(header);
            } catch (java.io.EOFException e) {
                return packets;
            }
            if (header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S') {
                throw new IOException("Not an Ogg stream");
            }
            byte[] segments = new byte[header[26] & 0xFF];
            in.readFully(segments);
            for (byte segment : segments) {
                byte[] data = new byte[segment & 0xFF];
                in.readFully(data);
                packet.write(data, 0, data.length);
                // A 255-byte segment continues the packet, even into the next page, because packet
                // is not reset between pages; 300 bytes come as segments of 255 and 45 and are
                // added once, after the 45.
                if ((segment & 0xFF) < 255) {
                    packets.add(packet.toByteArray());
                    packet.reset();
                }
            }
        }
    }

    /**
     * Bytes 0x40 0x1F 0x00 0x00 give 8000.
     */
    private static int littleEndian(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }
}
