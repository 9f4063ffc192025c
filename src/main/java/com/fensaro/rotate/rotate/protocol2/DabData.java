/*
 * Fields are only ever overwritten, so a value from an earlier packet stays until a later packet
 * of the same kind replaces it, and the getters read that shared state. In parse, byte 3 picks the
 * sub-type: 1 carries title text, 2 a highlight and 3 a progress value. parseFrame decodes a fixed
 * layout of big-endian 16-bit words and single bytes.
 */
package com.fensaro.rotate.rotate.protocol2;

import com.apkfuns.logutils.LogUtils;
import com.fensaro.rotate.rotate.CarMediaPlayer;

/**
 * Holds two packet kinds: the DAB text, highlight and progress from parse (type 9, ZT), and the
 * media player status fields from parseFrame (type 1, ZA).
 */
public class DabData extends ByteUtil {
    private int msgType = 0;
    private int track = 0;
    private int elapsed = 0;
    private int trackCount = 0;
    private int duration = 0;
    private int playStatus = 0;
    private int mode = 0;
    private long playingId = 0;
    private String title;
    /**
     * Highlight and progress hold -1 until a packet sets them, and each title packet puts progress
     * back to -1.
     */
    private int highlight = -1;
    private int progress = -1;

    public int getElapsed() {
        return elapsed;
    }

    public int getTrack() {
        return track;
    }

    public int getHighlight() {
        return highlight;
    }

    public int getProgress() {
        return progress;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public long getPlayingId() {
        return playingId;
    }

    public int getMsgType() {
        return msgType;
    }

    public int getPlayStatus() {
        return playStatus;
    }

    public int getMode() {
        return mode;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public int getDuration() {
        return duration;
    }

    public void parse(byte[] bytes) {
        LogUtils.b("start parse dab data:" + bytes.length);
        // Packets of three bytes or fewer, and sub-types other than 1, 2 and 3, leave every field
        // unchanged.
        if (bytes.length > 3) {
            if (toUnsigned(bytes[3]) == 1) {
                setProgress(-1);
                // keep only printable ASCII characters, space excluded
                int length = 0;
                // Two passes run over the same range: the first counts the kept bytes so the array
                // is sized exactly, and the second copies them. The range starts at byte 4 and
                // stops before the last byte, so the last byte is never part of the title. For
                // example, bytes 0x41 0x20 0x42 0x00 from byte 4 onward give "AB".
                for (int i = 4; i < bytes.length - 1; i++) {
                    if (bytes[i] > 0x20 && bytes[i] < 0x7F) {
                        length++;
                    }
                }
                byte[] titleBytes = new byte[length];
                int index = 0;
                for (int i = 4; i < bytes.length - 1; i++) {
                    if (bytes[i] > 0x20 && bytes[i] < 0x7F) {
                        titleBytes[index] = (bytes[i]);
                        ++index;
                    }
                }
                title = length > 0 ? new String(titleBytes) : "";
                LogUtils.b("get dab title UTF8:" + title);
                LogUtils.b("get dab title assc:" + new String(titleBytes));
            } else if (toUnsigned(bytes[3]) == 2) {
                setHighlight(toUnsigned(bytes[4]));
                LogUtils.b("get dab hightlight:" + getHighlight());
            } else if (toUnsigned(bytes[3]) == 3) {
                setProgress(toUnsigned(bytes[4]));
                LogUtils.b("getDab_progress:" + getProgress());
            }
        }
    }

    /**
     * Indexes up to 13 are read without a length check, so the frame must hold at least 14 bytes.
     */
    public void parseFrame(byte[] data) {
        // A high elapsed byte of 0xFF means the frame is skipped and nothing changes.
        if ((data[6] & 0xFF) == 0xFF) {
            return;
        }
        setMsgType(toUnsigned(data[3]));
        // Each word is the high byte shifted left by 8 and masked to 16 bits to drop sign
        // extension, plus the low byte read unsigned. For example, 0x81 and 0x02 give 0x8100 + 2 =
        // 33026.
        setTrack(((data[4] << 8) & 0xffff) + toUnsigned(data[5]));
        setElapsed(((data[6] << 8) & 0xffff) + toUnsigned(data[7]));
        setTrackCount(((data[8] << 8) & 0xffff) + toUnsigned(data[9]));
        setDuration(((data[10] << 8) & 0xffff) + toUnsigned(data[11]));
        setPlayStatus(toUnsigned(data[12]));
        setMode(toUnsigned(data[13]));
        // A playing id is read only from frames longer than 14 bytes, big-endian from bytes 14 to
        // 17. The sum is computed in long, so a first byte of 0x80 or more stays positive.
        if (data.length > 14) {
            long previous = getPlayingId();
            // For example, bytes 0x00 0x01 0x02 0x03 give 66051.
            setPlayingId(toUnsigned(data[14]) * 0x1000000L
                    + toUnsigned(data[15]) * 0x10000
                    + toUnsigned(data[16]) * 0x100 + toUnsigned(data[17]));
            // Another playing id lets the track list re-mark its row once.
            if (getPlayingId() != previous) {
                CarMediaPlayer.playingIdChanged = true;
            }
        }
    }

    public void setElapsed(int elapsed) {
        this.elapsed = elapsed;
    }

    public void setTrack(int track) {
        this.track = track;
    }

    public void setHighlight(int highlight) {
        this.highlight = highlight;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setPlayingId(long playingId) {
        this.playingId = playingId;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setUnused(int unused) {}

    public void setPlayStatus(int playStatus) {
        this.playStatus = playStatus;
        LogUtils.b("setPlayStatus:" + playStatus);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
