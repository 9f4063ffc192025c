/*
 * Bridges the app's media playback and a connected BLE audio device through shared static state.
 * Command payloads are put into an in-memory queue, and a single background writer thread takes
 * them off one at a time, wraps each with ProtocolUtils.buildFrame and writes it to the device
 * about every 250–300 ms. Frames coming back from the device are checked by dispatchFrame and
 * passed on to DspDataManager. Local tracks are read from MediaStore into PlayerState, played with
 * one shared MediaPlayer under audio focus, and advanced according to playMode. setDevice must run
 * before queued commands are sent, initPreferences before applyBackground, and setActivity before
 * playPath, which asks getContext for a context.
 */
package com.fensaro.rotate.rotate;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;

import app.bluetooth.ble.BleDevice;

import com.fensaro.rotate.rotate.audio.DspDataManager;
import com.fensaro.rotate.rotate.protocol.ProtocolUtils;
import com.fensaro.rotate.rotate.rum.R;
import com.fensaro.rotate.rotate.view.ChatView;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Every field and method is static, so the queue, the player and the view references below are
 * shared across the whole process.
 */
public class CarMediaPlayer {
    /**
     * Starts true, and only deactivate clears it; nothing sets it back.
     */
    private static boolean active = true;
    public static AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener;
    public static AudioManager audioManager;
    /**
     * Written by setDevice on the caller's thread and read by the writer loop on every pass, hence
     * volatile.
     */
    private static volatile boolean running;

    /**
     * The writer loop compares this reference with its own thread, so clearing or replacing it
     * makes an older loop exit.
     */
    private static volatile Thread writerThread;
    /**
     * Set by enqueueIfIdle and consumed by the next enqueue call, which then adds its payload
     * three times instead of once.
     */
    private static boolean delay=false;
    public final static byte[] typeUart={0x41,0x53,0x4f,0x4b};
    /**
     * Several of these templates are mutable arrays: methods such as sendSource and syncState
     * write into them in place and enqueue that same array object.
     */
    public final static byte[] modeFrame={0x5a,0x42,0x00};
    public final static byte[] ackFrame={0x5a,0x43,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
    public final static byte[] volumeFrame={0x5a,0x45,0x00,0x00};
    public final static byte[] volumeLowHighFrame={0x5a,0x45,0x00,0x00,0x00,0x00};
    public final static byte[] cmdSource={0x5a,0x49,0x00};
    public final static byte[] eqMode={0x5a,0x46,0x00,0x00,0x00};
    public final static byte[] eqUser={0x5a,0x46,0x01,0x00,0x00,0x00,0x00,0x00,0x00};
    public final static byte[] eqBalance={0x5a,0x46,0x02,0x00,0x00,0x00,0x00,0x00};
    public final static byte[] eqTone={0x5a,0x46,0x03,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
    public final static byte[] frequencyFrame={0x5a,0x44,0x02,0x00,0x00,0x00};
    public final static byte[] eqTimeStart= {0x5a,0x46,0x05,0x00,0x00,0x00,0x00};
    public final static byte[] alarmClock={0x5a,0x46,0x05,0x00,0x00,0x00};
    public final static byte[] timer={0x5a,0x46,0x05,0x00,0x00,0x00,0x00,0x00,};
    public final static byte[] carLight ={0x5a,0x46,0x05,0x00};
    public final static byte[] carBackLight ={0x5a,0x46,0x04,};
    public final static  byte[] trackListFrame={0x5a,0x41,0x00,0x00};
    public final static  byte[] playTrackFrame={0x5a,0x41,0x01,0x00,0x00,0x00,0x00};
    public final static byte lineInfo[]={0x5a,0x4c,0x02,0x00};
    public final static byte powerInfo[]={0x5a,0x4C,0x01,0x00,0x00,0x00};
    //sync time
    public final static byte[] cmdStartTime={0x5a,0x54,0x00,0,0,0,0,0,};
    public final static byte[] rdsFrame={0x5a,0x44,0x03,0,0,0,};
    private static BleDevice outputDevice =null;
    /**
     * Holds unframed payloads in first-in, first-out order; framing happens only when the writer
     * thread sends one.
     */
    private static ArrayList<byte[]>cachedata=new ArrayList<>();

    static {
        try {
            "\u6211\u4eec\u7684\u4e2d\u56fd".getBytes("UTF-16");
            for (int i = 1; i < 11; i++) {
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1){
                    byte[] info=(byte[])msg.obj;
                    com.apkfuns.logutils.LogUtils.b("delay add..");
                    enqueue(info);
                }
            }
        };
    }

    public interface PlaybackListener {
        void onPlaybackChanged();
    }
    public static ChatView chatView=null;
    public static  PlaybackListener listener;
    /**
     * Sixteen flags, all true at start.
     */
    public static boolean[] enabledFlags = {true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true};
    /**
     * Returns true only for frames longer than 4 bytes whose bytes 1 to 4 match typeUart; byte 0
     * is not checked. A 5-byte frame therefore compares indices 1–4 and, on a match, the whole
     * frame goes to parsePlatform. Shorter frames return false without being parsed.
     */
    public final static boolean dispatchFrame(byte[]data){
        boolean ack=false;
        if (data.length > 4) {
            ack = true;
            for (int i = 0; i < typeUart.length; i++) {
                if (data[i + 1] != typeUart[i]){
                    ack=false;
                    return false;
                }
            }
            DspDataManager.getInstance().parsePlatform(data);
        }
        return ack;
    }
    /**
     * Does nothing until initPreferences has run. An orientation of 1 means portrait and 2 means
     * landscape. Any other value leaves the resource id at 0, which clears the view's background.
     */
    public static void applyBackground(View view, int orientation) {
        if (preferences == null) {
            return;
        }
        // Falls back to index 2 when nothing has been saved under this key.
        int selectedIndex = preferences.getInt("background_select2", 2);
        if (chatView != null) {
            chatView.setPortrait(orientation == Configuration.ORIENTATION_PORTRAIT);
        }
        int backgroundResId = 0;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            backgroundResId = DspDataManager.getModeImageLend(selectedIndex);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            backgroundResId = DspDataManager.getModeImage(selectedIndex);
        }
        view.setBackgroundResource(backgroundResId);
    }

    /**
     * A non-null device turns the writer loop on and drops any queued commands. A writer thread is
     * started only when none exists yet. Passing null stops the loop and forgets the thread, so
     * the next non-null device starts a new one. The queue is read and changed under the class's
     * lock, by the writer thread as by the callers on the main thread.
     */
    public static synchronized void setDevice(BleDevice device){
        outputDevice=device;
        if (outputDevice!=null)
        {
            running =true;
            // Commands queued for an earlier device are dropped rather than sent to the new one.
            cachedata.clear();
            if (writerThread ==null) {
                writerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs until setDevice(null) clears running, or until writerThread no
                        // longer points at this thread.
                        while (running && writerThread == Thread.currentThread()) {
                            synchronized (CarMediaPlayer.class) {
                                if (cachedata.size()>0)
                                {
                                    // The head is removed before the device is checked, so a
                                    // payload taken while no device is set is lost.
                                    byte[] data=cachedata.get(0);
                                    cachedata.remove(0);

                                    if (outputDevice!=null) {
                                        // Each queued payload is framed here; callers of enqueue
                                        // pass raw payloads.
                                        byte[] send = ProtocolUtils.buildFrame(data);
                                        outputDevice.write(send);
                                        com.apkfuns.logutils.LogUtils.a(cachedata.size() + " thread write:" + toHexString(send, send.length));
                                    }
                                }
                            }
                                // The queue size is read again after the lock is released: with
                                // more than one payload still waiting the pause is 250 ms,
                                // otherwise 300 ms.
                                try {
                                    if (cachedata.size()>1) {
                                        Thread.sleep(250);
                                    }else
                                        Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                        }

                    }
                });
                writerThread.start();
            }


        }else {
            // The running loop sees the cleared flag or the null reference on its next pass and
            // ends; the next non-null device starts a fresh thread.
            running =false;
            writerThread =null;
        }


    }
    public static void clearChat (){
        if (chatView!=null){
            chatView.release();
            chatView=null;
        }
    }
    /**
     * stop runs before release, and clearChat also clears the reference.
     */
    public static void stopChat (){
        if (chatView!=null){
            chatView.stop();
            clearChat();
        }
    }
    public static boolean playingIdChanged=false;

    public static void setActivity(Context con){
        appContext=con;
    }
    public final static void setListener(PlaybackListener playbackListener){
        listener=playbackListener;
    }
    /**
     * Only modes 0 and 1 change the icon; other modes keep the current icon.
     */
    public final static void updateVolumeIcon(){
        if (CarMediaPlayer.chatView!=null){

            if (DspDataManager.getInstance().getHandler().getMode()== 0){
                CarMediaPlayer.chatView.setIcon(R.drawable.mode_volume_n);
            }else {
                if ( DspDataManager.getInstance().getHandler().getMode()==1){
                    CarMediaPlayer.chatView.setIcon(R.drawable.mode_volume_d);
                }
            }
        }
    }

    /**
     * index points into PlayerState's allTracks; pause and playing are 0/1 flags that together
     * choose which branch playPath takes.
     */
    public static MediaPlayer player=new MediaPlayer();
    public static int index=0;
    public static int pause=0;
    public static int playing=0;
    public static  Context appContext=null;
    public static boolean interruptedByFocus =false;
    public static int playMode =3;//随机播放：1，单曲播放：2，顺序播放：3，列表播放：4
    /**
     * A new Random is built on each call; bound must be positive or nextInt throws.
     */
    public static  int randomIndex(int bound) {
        return new Random().nextInt(bound);
    }
    public   static synchronized void enqueue(byte[]data){
        String logText="add cmd:"+toHexString(data,data.length);
        // forceSelect only changes what is logged; the queued payload is the same either way.
        if (ModeActivity.forceSelect){
            byte[] send = ProtocolUtils.buildFrame(data);
            logText=cachedata.size()+" will write:"+toHexString(send, send.length);
        }
        com.apkfuns.logutils.LogUtils.a(logText);
        // With delay set, the payload is added twice here and once more below, so for example one
        // time-sync payload becomes three queue entries and delay is cleared.
        if (delay){
            delay=false;
            cachedata.add(data);
            cachedata.add(data);
        }
        cachedata.add(data);
    }
    /**
     * Sets delay before checking the queue, so even when the payload is ignored the following
     * enqueue call will triple its own payload.
     */
    public static synchronized void enqueueIfIdle(byte[]data) {
        delay = true;
        if (cachedata.size() < 1) {
            // The copy keeps the queued bytes from changing if the caller later writes into its
            // array.
            byte[] copy = new byte[data.length];
            for (int i = 0; i < copy.length; i++)
                copy[i] = data[i];
            enqueue(copy);
        }else {
            com.apkfuns.logutils.LogUtils.a("ignore add.."+cachedata.size());
        }
    }

    public static final void setRealView(Activity activity){
        if (chatView==null)
            chatView=new ChatView(activity);
        updateVolumeIcon();
    }
    public static final void sendFrame(int type,byte[]data){
        DspDataManager.getInstance().dispatchData(type,data);
    }
    public static void sendDirect(byte[]data){
        // Bypasses the queue and framing: the bytes go straight to the device, or nowhere when no
        // device is set.
        if (outputDevice!=null)
            outputDevice.write(data);
    }
    public static void sendSource(int source){
        // Only the low 8 bits survive the cast, so for example source 258 is sent as 2.
        cmdSource[2] = (byte) source;
        enqueue(cmdSource);
    }
    public  static void requestAudioFocus(Context context) {
        // A new listener replaces the previous one on each call; abandonFocus always uses the most
        // recent.
        onAudioFocusChangeListener=new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    // pause() also abandons focus, so no later gain callback is expected after a
                    // permanent loss.
                    case AudioManager.AUDIOFOCUS_LOSS:
                        pause();
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // Replays the track at the current index through playPath, whose branch
                        // depends on the pause and playing flags.
                        playPath(PlayerState.getInstance().allTracks.get(index).getPath());
                        break;
                    // interruptedByFocus marks a transient pause that was caused by focus rather
                    // than by the user. A transient loss keeps the focus request (pause() would
                    // abandon it), so the gain that ends it still reaches this listener.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        if (player.isPlaying()){
                            player.pause();
                            pause=1;
                            playing = 0;
                            interruptedByFocus =true;
                        }
                        break;
                    // Other focus changes pause playback too, but without setting
                    // interruptedByFocus.
                    default:
                        if (player.isPlaying()){
                            player.pause();
                            pause=1;
                            playing = 0;
                        }
                        break;
                }
            }
        };
        // Focus is requested for the music stream with full gain.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(onAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }
    public static void  playNext() {
        // Clearing both flags makes the playPath calls below load the track afresh instead of
        // resuming.
        pause=0;playing=0;
        abandonFocus();
        if (PlayerState.getInstance().allTracks.size() == 0)
            return;
        if (playMode == 4)//列表播放
        {
            // Wraps to the first track after the last; with 3 tracks, index 2 becomes 0.
            index = index + 1 < PlayerState.getInstance().allTracks.size() ? index + 1 : 0;

            playPath(PlayerState.getInstance().allTracks.get(index).getPath());

        } else if (playMode == 3) {//顺序播放
            // Same wrap as list mode: with 3 tracks, index 1 becomes 2 and index 2 becomes 0.
            if (index < PlayerState.getInstance().allTracks.size() - 1) {
                ++index;
            } else {
                index = 0;
            }
            playPath(PlayerState.getInstance().allTracks.get(index).getPath());
        } else if (playMode == 2) {

            // Single-track mode leaves index unchanged and replays the same track.
            playPath(PlayerState.getInstance().allTracks.get(index).getPath());

        } else if (playMode == 1) {//随机播放
            // The empty-list return above keeps the bound positive here.
            index = randomIndex(PlayerState.getInstance().allTracks.size());
            playPath(PlayerState.getInstance().allTracks.get(index).getPath());
        }
    }

    public static void pause(){
        // Focus is given up first, even when nothing is playing or the track list is empty.
        abandonFocus();

        if (PlayerState.getInstance().allTracks.size()==0)
        return;

        if (player.isPlaying()) {
            player.pause();
            pause=1;
            playing = 0;

        }
    }
    public static void abandonFocus( ){
        if (audioManager!=null&&onAudioFocusChangeListener!=null)
        audioManager.abandonAudioFocus(onAudioFocusChangeListener);
    }
    public static void  playPath(String path){
        // Focus is dropped and then requested again below, so every call re-registers a new
        // listener.
        abandonFocus();
        if (path==null)
            return;

        if (PlayerState.getInstance().allTracks.size()==0)
            return;

            // Needs getContext to be non-null, so setActivity must have run.
            requestAudioFocus(getContext());
        // Fresh start: the player is reset, loaded from path, prepared synchronously and started.
        if (pause==0&&playing==0) {
            try {

                player.reset();

                player.setDataSource(path);
                player.prepare();
                player.start();
                playing = 1;
                // The completion handler is installed after start and chooses the next track by
                // playMode.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (playMode == 4)//列表播放
                        {
                            playNext();
                            return;
                        } else if (playMode == 3) {//顺序播放
                            if (PlayerState.getInstance().allTracks.size() > index) {
                                playNext();
                            } else {
                                playing = 0;
                                pause = 0;
                                index = 0;
                                playPath(PlayerState.getInstance().allTracks.get(index).getPath());
                            }
                        } else if (playMode == 2) {
                            playing = 0;
                            pause = 0;
                            playPath(PlayerState.getInstance().allTracks.get(index).getPath());
                        } else if (playMode == 1) {//随机播放
                            playing = 0;
                            pause = 0;
                            index = randomIndex(PlayerState.getInstance().allTracks.size());
                            playPath(PlayerState.getInstance().allTracks.get(index).getPath());
                        }
                    }


                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (pause!=0&&playing==0){
            // Resume branch: path is not used; the player restarts whatever data source it already
            // holds.
            try {

                player.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player.start();
            playing = 1;
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (playMode == 4)//列表播放
                    {
                        playNext();
                        return;
                    } else if (playMode == 3) {//顺序播放
                        if (PlayerState.getInstance().allTracks.size() > index) {
                            playNext();
                        } else {
                            playing = 0;
                            pause=0;
                            index = 0;
                            playPath(PlayerState.getInstance().allTracks.get(index).getPath());

                        }
                    } else if (playMode == 2) {
                        playing = 0;
                        pause=0;
                        playPath(PlayerState.getInstance().allTracks.get(index).getPath());
                    } else if (playMode == 1) {//随机播放
                        playing = 0;
                        pause=0;
                        index = randomIndex(PlayerState.getInstance().allTracks.size());
                        playPath(PlayerState.getInstance().allTracks.get(index).getPath());

                    }
                }

            });
        }
        // The listener is told after every call that passes the early returns, including when a
        // track is already playing and nothing changed.
        if (listener!=null){
            listener.onPlaybackChanged();
        }
    }
    public static SharedPreferences preferences;
    public static final void initPreferences(Context context){
        // Only the first context passed in is used; later calls keep the existing preferences.
        if (preferences==null)
            preferences=context.getSharedPreferences("carmedia",Context.MODE_PRIVATE);
    }
    public final static void syncState(){
        // Fills bytes 2 to 7 of cmdStartTime with the current local time and queues that shared
        // array.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to send months as 1 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int date = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // The year is sent as its offset from 2000; hour, minute and second go in as they are,
        // e.g. 14:05:09 gives bytes 14, 5 and 9.
        cmdStartTime[2] = (byte) (year - 2000);
        cmdStartTime[3] = (byte) (month);
        cmdStartTime[4] = (byte) (date);
        cmdStartTime[5] = (byte) (hour);
        cmdStartTime[6] = (byte) (minute);
        cmdStartTime[7] = (byte) (second);
        enqueue(cmdStartTime);
    }
    public final static void loadSongs(Context con) {

        // The list is emptied first, so a null resolver or cursor below leaves it empty.
        if (PlayerState.getInstance().allTracks.size()>0){
            PlayerState.getInstance().allTracks.clear();
        }

        ContentResolver cr = con.getContentResolver();
        if (cr == null) {
            return;
        }
        // Rows come back ordered by MediaStore's title key.
        Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE_KEY);

        if (c == null) {
            return;
        }
        MusicItem musicItem;
        if (c.moveToFirst()) {
            do {
                musicItem = new MusicItem();
                String title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                long albumId = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                String path = c.getString(c
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                // duration is in milliseconds.
                int duration = c
                        .getInt(c
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

                musicItem.setDuration(duration);
                musicItem.setSubtitle(title);
                musicItem.setAlbum(album);
                // The artist is stored as the item's name and the title as its subtitle.
                musicItem.setName(artist);
                musicItem.setId(id);
                musicItem.setAlbumId(albumId);
                musicItem.setPath(path);
                musicItem.setSubtitleHidden(false);

                // Only tracks longer than one minute are kept; a 45 000 ms clip is skipped.
                if (duration > 60 * 1000) {
                    PlayerState.getInstance().allTracks.add(musicItem);
                }

            } while (c.moveToNext());
        }


        // The cursor is closed only on the path that reaches this line.
        c.close();

    }
    public final static boolean isActive(){
        return active;
    }
    public final static void deactivate(){
        // One-way switch: isActive returns false from here on.
        active=false;
    }
    public final static void onActivityStart(){
        updateVolumeIcon();
    }
    public static String decodeString(byte[]data,String format){
        String info=null;
        try {
            // Returns null when the named charset is not supported, after printing the exception.
            info=new String(data,format);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return info;
    }
    public static List<Activity>activities=new ArrayList<>();
    /**
     * 记录信息;
     * @param finishAll true关闭全部并清空,false添加
     */
    public  static void trackActivity(Activity activity,boolean finishAll){
        // With finishAll set, the activity argument is not used; each non-null tracked activity is
        // finished and the list is emptied.
        if (finishAll){
            if (activities.size()>0){
                for (int i=0;i<activities.size();i++)
                    if (activities.get(i)!=null)
                activities.get(i).finish();
                activities.clear();
            }
        }else{
            // Null and repeated activities are added as given.
            activities.add(activity);
        }
    }

    public static DecimalFormat twoDecimalFormat;
    public static DecimalFormat oneDecimalFormat;
    public static DecimalFormat getTwoDecimalFormat(){
        // Both formatters are created lazily and then reused.
        if (twoDecimalFormat==null)
            twoDecimalFormat=new DecimalFormat("0.00");
        return twoDecimalFormat;
    }
    public static DecimalFormat getOneDecimalFormat(){
        if (oneDecimalFormat==null)
            oneDecimalFormat=new DecimalFormat("0.0");
        return oneDecimalFormat;
    }
    public final static String formatValue(int value,boolean deci){
        if (deci){
            // For deci the value is read as hundredths: 1234 gives "12.34" and 5 gives "0.05";
            // without deci, 1234 gives "1234".
            if (value%10==0){
                return getTwoDecimalFormat().format((value/100.0));
            }else {
                return getTwoDecimalFormat().format((value/100.0));
            }

        }else
            return value+"";
    }
    public static int unsignedByte(byte data) {
        // Masks off sign extension, so byte -1 becomes 255.
        return data&0xff;
    }
    public static String toHexString(byte[] data, int length) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // Each byte becomes two uppercase hex digits followed by a comma, including after the
            // last; {0x5a, 0x0f} gives "5A,0F,". length must not exceed data.length.
            stringBuffer.append("0123456789ABCDEF".charAt(data[i]>> 0x04&0x0f));
            stringBuffer.append("0123456789ABCDEF".charAt(data[i]& 0x0F));
            stringBuffer.append(",");
        }
        return stringBuffer.toString();
    }

    public final static byte extractByte(long value,int id){
        // id 1 to 4 picks a byte from least to most significant; for 0x12345678, id 1 gives 0x78,
        // 2 gives 0x56, 3 gives 0x34 and 4 gives 0x12.
        if (id==1)
            return (byte)((value)%256);
        else{
            if (id==2)
                return (byte)((value)%0x10000/256);
            else{
                if (id==3)
                    return (byte)((value)%0x1000000/65536);
                else if (id==4)
                    return (byte)((value)/0x1000000);
            }
        }
        // Any id outside 1 to 4 yields 0.
        return 0;
    }
    public final static Context getContext(){
        // Null until setActivity has been called.
        return appContext;
    }
}
