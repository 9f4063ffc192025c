/*
 * Holds one shared set of per-source track lists and the current song's name, title, singer and
 * album strings. getInstance returns the static instance made at class load, and makes a new one
 * if that field is ever null. parseInfoPacket decodes an info frame into one of the four strings
 * and raises infoReady; USBandSDActivity.refreshDisplay copies the strings to its views and lowers
 * the flag again. Track lists are chosen by the DabData message type.
 */
package com.fensaro.rotate.rotate;

import app.bluetooth.ble.util.BleLog;
import com.apkfuns.logutils.LogUtils;
import com.fensaro.rotate.rotate.audio.DspDataManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayerState {
    public List<MusicItem> allTracks;
    public List<MusicItem> usbTracks;
    public List<MusicItem> sdTracks;
    public List<MusicItem> discTracks;
    public List<MusicItem> cloudTracks;
    public List<MusicItem> localTracks;

    /**
     * Fallback list that the track list screen uses when source and mode disagree. clearLists
     * leaves it and allTracks untouched.
     */
    public List<MusicItem> otherTracks;
    private static PlayerState instance = new PlayerState();
    private String songName;
    private String songTitle;
    private String album;
    private String singer;
    private boolean infoReady;

    public static PlayerState getInstance() {
        if (instance == null) {
            instance = new PlayerState();
        }
        return instance;

    }

    public PlayerState() {
        allTracks = new ArrayList<>();
        usbTracks = new ArrayList<>();
        sdTracks = new ArrayList<>();
        discTracks = new ArrayList<>();
        cloudTracks = new ArrayList<>();
        localTracks = new ArrayList<>();
        otherTracks = new ArrayList<>();
        infoReady = false;
    }

    /**
     * Empties the five per-source lists in place, so any references handed out earlier still point
     * at the same, now empty, lists.
     */
    public void clearLists(){
        usbTracks.clear();
        sdTracks.clear();
        discTracks.clear();
        cloudTracks.clear();
        localTracks.clear();
    }

    public List<MusicItem> getTracksForCurrentMode(){
        DspDataManager.getInstance();
        // Maps message type to list: 1 is SD, 2 USB, 3 disc, 4 local and 5 cloud. Any other type
        // returns null, so callers must check the result.
        switch (DspDataManager.getHandler().getDabData().getMsgType()){
            case 1:{
                return PlayerState.getInstance().sdTracks;
            }
            case 2:{
                return PlayerState.getInstance().usbTracks;
            }
            case 3:{
                return PlayerState.getInstance().discTracks;
            }
            case 5:{
                return PlayerState.getInstance().cloudTracks;
            }
            case 4:{
                return PlayerState.getInstance().localTracks;
            }
        }
        return null;
    }

    /**
     * Each getter returns "" instead of null, so callers can call length() directly, as
     * USBandSDActivity does on the song name.
     */
    public String getAlbum() {
        if (album==null) return "";
        return album;
    }

    public String getSinger() {
        if (singer==null) return "";
        return singer;
    }
    public String getSongName() {
        if (songName==null) return "";
        return songName;
    }

    public String getSongTitle() {
        if (songTitle==null) return "";
        return songTitle;
    }

    public boolean isInfoReady() {
        return infoReady;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }
    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public void setInfoReady(boolean infoReady) {
        this.infoReady = infoReady;
    }

    /**
     * Reads the frame this way: byte 5 picks the encoding, byte 6 picks the field (0 name, 1
     * title, 2 singer, 3 album), and the text starts at byte 7.
     */
    public void parseInfoPacket(byte[] data) {
        if (data.length < 8) {
            // A 7-byte frame carries a field code but no text, so it clears that field to "" and
            // still raises infoReady. Shorter frames, and 7-byte frames with an unknown code,
            // change nothing.
            if (data.length == 7) {
                switch (data[6] & 0xff) {
                    case 0: {
                        setInfoReady(true);
                        setSongName("");
                        return;
                    }
                    case 1: {
                        setInfoReady(true);
                        setSongTitle("");
                        return;
                    }

                    case 2: {
                        setInfoReady(true);
                        setSinger("");
                        return;
                    }
                    case 3: {
                        setInfoReady(true);
                        setAlbum("");
                        return;
                    }

                }
            }
            return;
        }
        // A 12-byte frame, for example, gives a 5-byte infoBuf taken from indexes 7 to 11.
        byte[] infoBuf = Arrays.copyOfRange(data, 7, data.length);
        String gb2312 = CarMediaPlayer.decodeString(infoBuf, "gb2312");
        // Logs the payload decoded three ways for inspection only; the stored text uses the
        // encoding chosen below.
        LogUtils.b(data[5] + " infobuf:" + BleLog.formatBytes(infoBuf) + " gb2312:" + gb2312 + " utf16: " + CarMediaPlayer.decodeString(infoBuf, "utf-16") + " unicode:" + CarMediaPlayer.decodeString(infoBuf, "Unicode"));

        // GB2312 is the default, and byte 5 equal to 1 selects UTF-16LE. A leading FF FE overrides
        // both with UTF-16, whose decoder reads that byte order mark as little-endian and drops
        // it. The mark test needs at least 9 bytes because it reads index 8.
        String encoding = "gb2312";
        if (data[5] == 1)
            encoding = "UTF-16LE";
        if (data.length > 8) {
            if ((data[7] & 0xff) == 0xff && (data[8] & 0xff) == 0xfe) {
                LogUtils.b("==utf16 info==");
                encoding = "UTF-16";
            }
        }

        // Field codes above 3 store nothing and leave infoReady as it was.
        switch (data[6] & 0xff) {

            case 0: {
                setInfoReady(true);
                setSongName(CarMediaPlayer.decodeString(infoBuf, encoding));
                break;
            }
            case 1: {
                setInfoReady(true);
                setSongTitle(CarMediaPlayer.decodeString(infoBuf, encoding));
                break;
            }

            case 2: {
                setInfoReady(true);
                setSinger(CarMediaPlayer.decodeString(infoBuf, encoding));
                break;
            }
            case 3: {
                setInfoReady(true);
                setAlbum(CarMediaPlayer.decodeString(infoBuf, encoding));
                break;
            }

        }
    }


}
