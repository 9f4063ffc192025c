package com.fensaro.rotate.rotate;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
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
 * All state is static, so the player, the command queue and the output device are shared by the
 * whole process.
 */
public class CarMediaPlayer {
    private static boolean active = true;
    public static AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener;
    public static AudioManager audioManager;
    private static volatile boolean running;

    private static volatile Thread tempThread;
    private static boolean delay=false;
    public final static byte[] typeUart={0x41,0x53,0x4f,0x4b};
    public final static byte[] modeFrame={(byte)0x5a,0x42,0x00};
    public final static byte[] ackFrame={(byte)0x5a,0x43,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
    public final static byte[] volumeFrame={(byte)0x5a,0x45,0x00,0x00};
    public final static byte[] muteFrame={(byte)0x5a,0x45,0x00,0x00,0x00,0x00};
    public final static byte[] cmdSource={(byte)0x5a,0x49,0x00};
    public final static byte[] eqMode={(byte)0x5a,0x46,0x00,0x00,0x00};
    public final static byte[] eqUser={(byte)0x5a,0x46,0x01,0x00,0x00,0x00,0x00,0x00,0x00};
    public final static byte[] eqBalance={(byte)0x5a,0x46,0x02,0x00,0x00,0x00,0x00,0x00};
    public final static byte[] eqTone={(byte)0x5a,0x46,0x03,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
    public final static byte[] loudnessFrame={(byte)0x5a,0x44,0x02,0x00,0x00,0x00};
    public final static byte[] eqTimeStart= {0x5a,0x46,0x05,0x00,0x00,0x00,0x00};
    public final static byte[] alarmClock={0x5a,0x46,0x05,0x00,0x00,0x00};
    public final static byte[] timer={0x5a,0x46,0x05,0x00,0x00,0x00,0x00,0x00,};
    public final static byte[] carLight ={0x5a,0x46,0x05,0x00};
    public final static byte[] carBackLight ={0x5a,0x46,0x04,};
    public final static  byte[] radioFrame={0x5a,0x41,0x00,0x00};
    public final static  byte[] tunerFrame={0x5a,0x41,0x01,0x00,0x00,0x00,0x00};
    public final static byte lineInfo[]={0x5a,0x4c,0x02,0x00};
    public final static byte poweInfo[]={0x5a,0x4C,0x01,0x00,0x00,0x00};
    //sync time
    public final static byte[] cmdStartTime={(byte)0x5a,(byte)0x54,0x00,0,0,0,0,0,};
    public final static byte[] subwooferFrame={(byte)0x5a,0x44,0x03,0,0,0,};
    private static BleDevice outputStream =null;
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
    public static boolean[] enabledFlags = {true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true};
    /**
     * Returns true only for frames longer than 4 bytes whose bytes 1 to 4 equal typeUart. Byte 0
     * is not checked. Only those frames reach parsePlatform; a 4-byte frame returns false without
     * any parsing.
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
     * Does nothing until initPreferences has run. A background of 1 means portrait and 2 means
     * landscape. Any other value leaves the resource id at 0, which clears the view's background.
     */
    public static void applyBackground(View view, int background) {
        if (preferences == null) {
            return;
        }
        // The stored selection defaults to index 2 when none has been saved.
        int selectedIndex = preferences.getInt("background_select2", 2);
        if (chatView != null) {
            chatView.setPortrait(background == 1);
        }
        int backgroundResId = 0;
        if (background == 2) {
            backgroundResId = DspDataManager.getModeImageLend(selectedIndex);
        } else if (background == 1) {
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
    public static synchronized void setDevice(BleDevice str){
        outputStream=str;
        if (outputStream!=null)
        {
            running =true;
            cachedata.clear();
            if (tempThread ==null) {
                tempThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (running && tempThread == Thread.currentThread()) {
                            synchronized (CarMediaPlayer.class) {
                                if (cachedata.size()>0)
                                {
                                    // Commands are sent in FIFO order, one per pass, framed by
                                    // ProtocolUtils.buildFrame just before writing.
                                    byte[] data=cachedata.get(0);
                                    cachedata.remove(0);

                                    if (outputStream!=null) {
                                        byte[] send = ProtocolUtils.buildFrame(data);
                                        outputStream.write(send);
                                        com.apkfuns.logutils.LogUtils.a(cachedata.size() + " thread write:" + toHexString(send, send.length));
                                    }
                                }
                            }
                                try {
                                    // Pacing allows at most one frame per 250 ms while a backlog
                                    // remains, and one per 300 ms otherwise. A pass with an empty
                                    // queue still sleeps 300 ms.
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
                tempThread.start();
            }


        }else {
            running =false;
            tempThread =null;
        }


    }
    public static void clearChat (){
        if (chatView!=null){
            chatView.release();
            chatView=null;
        }
    }
    /**
     * stop runs before release, and releaseChatView also clears the reference.
     */
    public static void stopChat (){
        if (chatView!=null){
            chatView.stop();
            clearChat();
        }
    }
    public static boolean connected=false;

    public static void setActivity(Context con){
        appContext=con;
    }
    public final static void setListener(PlaybackListener listener1){
        listener=listener1;
    }
    /**
     * Only modes 0 and 1 change the icon; other modes keep the current background.
     */
    public final static void updateVolumeIcon(){
        if (CarMediaPlayer.chatView!=null){

            if (DspDataManager.getInstance().getHandler().getMode()== 0){
                CarMediaPlayer.chatView.setBackground(R.drawable.mode_volume_n);
            }else {
                if ( DspDataManager.getInstance().getHandler().getMode()==1){
                    CarMediaPlayer.chatView.setBackground(R.drawable.mode_volume_d);
                }
            }
        }
    }

    public static MediaPlayer player=new MediaPlayer();
    public static int index=0;
    public static int pause=0;
    public static int playing=0;
    public static  Context appContext=null;
    public static boolean interruptedByFocus =false;
    /**
     * Modes 1 to 4 are handled by playNext and the completion handlers. Any other value makes
     * playNext reset the state and release focus, then play nothing.
     */
    public static int modeModel =3;//随机播放：1，单曲播放：2，顺序播放：3，列表播放：4
    /**
     * bound must be positive, because nextInt throws on 0. Callers reach this only with a
     * non-empty track list.
     */
    public static  int randomPlay(int bound) {
        Random rand = new Random();
        return rand.nextInt(bound);
    }
    /**
     * The array is queued by reference, not copied. A pending delay flag queues the same entry
     * three times and clears the flag.
     */
    public   static synchronized void enqueue(byte[]data){
        String dataII="add cmd:"+toHexString(data,data.length);
        // This only changes the log text, showing the framed bytes instead of the raw command.
        if (ModeActivity.forceSelect){
            byte[] send = ProtocolUtils.buildFrame(data);
            dataII=cachedata.size()+" will write:"+toHexString(send, send.length);
        }
        com.apkfuns.logutils.LogUtils.a(dataII);
        if (delay){
            delay=false;
            cachedata.add(data);
            cachedata.add(data);
        }
        cachedata.add(data);
    }
    /**
     * The delay flag is set before the size check. On an empty queue the copy is queued three
     * times, leaving a size of 3. On a busy queue the command is dropped and the flag stays set
     * for the next enqueue.
     */
    public static synchronized void enqueueIfIdle(byte[]data) {
        delay = true;
        if (cachedata.size() < 1) {
            // The copy keeps later changes to the caller's array out of the queued entry.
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
        if (outputStream!=null)
            outputStream.write(data);
    }
    public static void sendSource(int source){
        // Only the low 8 bits of source are kept. cmdSource is shared, so this overwrites whatever
        // was last written into it.
        cmdSource[2] = (byte) source;
        enqueue(cmdSource);
    }
    /**
     * Each call replaces the listener, so abandonFocus releases only the latest one. getTitle
     * holds the file path, as loadSongs stores the path there.
     */
    public  static void requestAudioFocus2(Context context) {
        onAudioFocusChangeListener=new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS:
                        pause();
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        playPath(PlayerState.getInstance().allTracks.get(index).getTitle());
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
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(onAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }
    /**
     * Clearing pause and playing makes playPath load the track from scratch instead of resuming.
     */
    public static void  playNext() {
        pause=0;playing=0;
        abandonFocus();
        if (PlayerState.getInstance().allTracks.size() == 0)
            return;
        if (modeModel == 4)//列表播放
        {
            // Modes 4 and 3 both wrap around. With 5 tracks and index 4, the next index is 0.
            index = index + 1 < PlayerState.getInstance().allTracks.size() ? index + 1 : 0;

            playPath(PlayerState.getInstance().allTracks.get(index).getTitle());

        } else if (modeModel == 3) {//顺序播放
            if (index < PlayerState.getInstance().allTracks.size() - 1) {
                ++index;
            } else {
                index = 0;
            }
            playPath(PlayerState.getInstance().allTracks.get(index).getTitle());
        } else if (modeModel == 2) {

            playPath(PlayerState.getInstance().allTracks.get(index).getTitle());

        } else if (modeModel == 1) {//随机播放
            index = randomPlay(PlayerState.getInstance().allTracks.size());
            playPath(PlayerState.getInstance().allTracks.get(index).getTitle());
        }
    }

    /**
     * Focus is released even when the list is empty. The paused state is recorded only if
     * something was actually playing.
     */
    public static void pause(){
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
    /**
     * Flags select the action. pause 0 with playing 0 loads and starts path. pause set with
     * playing 0 resumes the current source and ignores path. While playing, only the listener is
     * notified.
     */
    public static void  playPath(String path){
        abandonFocus();
        if (path==null)
            return;

        if (PlayerState.getInstance().allTracks.size()==0)
            return;

            // Focus is dropped first, so each play requests it afresh with a new listener.
            requestAudioFocus2(getContext());
        if (pause==0&&playing==0) {
            try {

                player.reset();

                player.setDataSource(path);
                player.prepare();
                player.start();
                playing = 1;
                // The completion handler is installed after start and chooses the next track by
                // modeModel.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer arg0) {
                        if (modeModel == 4)//列表播放
                        {
                            playNext();
                            return;
                        } else if (modeModel == 3) {//顺序播放
                            if (PlayerState.getInstance().allTracks.size() > index) {
                                playNext();
                            } else {
                                playing = 0;
                                pause = 0;
                                index = 0;
                                playPath(PlayerState.getInstance().allTracks.get(index).getTitle());
                            }
                        } else if (modeModel == 2) {
                            playing = 0;
                            pause = 0;
                            playPath(PlayerState.getInstance().allTracks.get(index).getTitle());
                        } else if (modeModel == 1) {//随机播放
                            playing = 0;
                            pause = 0;
                            index = randomPlay(PlayerState.getInstance().allTracks.size());
                            playPath(PlayerState.getInstance().allTracks.get(index).getTitle());
                        }
                    }


                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (pause!=0&&playing==0){
            try {

                player.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Resume keeps pause at 1. pause() sets it again, and playNext clears it.
            player.start();
            playing = 1;
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer arg0) {
                    if (modeModel == 4)//列表播放
                    {
                        playNext();
                        return;
                    } else if (modeModel == 3) {//顺序播放
                        if (PlayerState.getInstance().allTracks.size() > index) {
                            playNext();
                        } else {
                            playing = 0;
                            pause=0;
                            index = 0;
                            playPath(PlayerState.getInstance().allTracks.get(index).getTitle());

                        }
                    } else if (modeModel == 2) {
                        playing = 0;
                        pause=0;
                        playPath(PlayerState.getInstance().allTracks.get(index).getTitle());
                    } else if (modeModel == 1) {//随机播放
                        playing = 0;
                        pause=0;
                        index = randomPlay(PlayerState.getInstance().allTracks.size());
                        playPath(PlayerState.getInstance().allTracks.get(index).getTitle());

                    }
                }

            });
        }
        if (listener!=null){
            listener.onPlaybackChanged();
        }
    }
    public static SharedPreferences preferences;
    public static final void initPreferences(Context context){
        if (preferences==null)
            preferences=context.getSharedPreferences("carmedia",Context.MODE_PRIVATE);
    }
    public final static void syncState(){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, so 1 is added to get 1 to 12. The hour uses the 24-hour
        // clock.
        int month = calendar.get(Calendar.MONTH) + 1;
        int date = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // The year is sent as an offset from 2000 in one byte. cmdStartTime is a shared buffer
        // that each call rewrites.
        cmdStartTime[2] = (byte) (year - 2000);
        cmdStartTime[3] = (byte) (month);
        cmdStartTime[4] = (byte) (date);
        cmdStartTime[5] = (byte) (hour);
        cmdStartTime[6] = (byte) (minute);
        cmdStartTime[7] = (byte) (second);
        enqueue(cmdStartTime);
    }
    public final static void loadSongs(Context con) {

        // The list is rebuilt on every call, so a failed query leaves it empty.
        if (PlayerState.getInstance().allTracks.size()>0){
            PlayerState.getInstance().allTracks.clear();
        }

        ContentResolver cr = con.getContentResolver();
        if (cr == null) {
            return;
        }
        // Rows arrive sorted by TITLE_KEY.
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
                // trackNumber holds the DURATION column, which is in milliseconds.
                int trackNumber = c
                        .getInt(c
                                .getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

                musicItem.setTrackNumber(trackNumber);
                musicItem.setArtist(title);
                musicItem.setGenre(album);
                musicItem.setPath(artist);
                musicItem.setId(id);
                musicItem.setDuration(albumId);
                musicItem.setTitle(path);
                musicItem.setSelected(false);

                // Only tracks longer than 60,000 ms, that is one minute, are kept.
                if (trackNumber > 60 * 1000) {
                    PlayerState.getInstance().allTracks.add(musicItem);
                }

            } while (c.moveToNext());
        }


        c.close();

    }
    public final static boolean isActive(){
        return active;
    }
    public final static void deactivate(){
        active=false;
    }
    public final static void onActivityStart(){
        updateVolumeIcon();
    }
    /**
     * Returns null when the charset name is not supported.
     */
    public static String decodeString(byte[]data,String format){
        String info=null;
        try {
            info=new String(data,format);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return info;
    }
    public static List<Activity>activities=new ArrayList<>();
    /**
     * 记录信息;
     * @param trackF true关闭全部并清空,false添加
     */
    public  static void trackActivity(Activity activity,boolean trackF){
        if (trackF){
            if (activities.size()>0){
                for (int i=0;i<activities.size();i++)
                    if (activities.get(i)!=null)
                activities.get(i).finish();
                activities.clear();
            }
        }else{
            activities.add(activity);
        }
    }

    public static DecimalFormat twoDecimalFormat;
    public static DecimalFormat oneDecimalFormat;
    public static DecimalFormat getTwoDecimalFormat(){
        if (twoDecimalFormat==null)
            twoDecimalFormat=new DecimalFormat("0.00");
        return twoDecimalFormat;
    }
    public static DecimalFormat getOneDecimalFormat(){
        if (oneDecimalFormat==null)
            oneDecimalFormat=new DecimalFormat("0.0");
        return oneDecimalFormat;
    }
    /**
     * With deci set, the value is in hundredths: 1234 gives "12.34" and 5 gives "0.05". Otherwise
     * the plain integer is returned.
     */
    public final static String formatValue(int de,boolean deci){
        if (deci){
            if (de%10==0){
                return getTwoDecimalFormat().format((de/100.0));
            }else {
                return getTwoDecimalFormat().format((de/100.0));
            }

        }else
            return de+"";
    }
    /**
     * Turns a signed byte into 0 to 255, so (byte)0xFF gives 255.
     */
    public static int unsignedByte(byte data) {
        return data&0xff;
    }
    /**
     * Each byte becomes two uppercase hex digits plus a comma, trailing comma included: {0x5A,
     * 0x01} gives "5A,01,". length must not exceed data.length.
     */
    public static String toHexString(byte[] data, int length) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // Masking with 0x0f removes the sign bits that >> carries in for negative bytes.
            stringBuffer.append("0123456789ABCDEF".charAt(data[i]>> 0x04&0x0f));
            stringBuffer.append("0123456789ABCDEF".charAt(data[i]& 0x0F));
            stringBuffer.append(",");
        }
        return stringBuffer.toString();
    }

    /**
     * id 1 to 4 picks a byte, least significant first. For 0x12345678, id 1 gives 0x78, 2 gives
     * 0x56, 3 gives 0x34 and 4 gives 0x12. Any other id gives 0.
     */
    public final static byte extractByte(long de,int id){
        if (id==1)
            return (byte)((de)%256);
        else{
            if (id==2)
                return (byte)((de)%0x10000/256);
            else{
                if (id==3)
                    return (byte)((de)%0x1000000/65536);
                else if (id==4)
                    return (byte)((de)/0x1000000);
            }
        }
        return 0;
    }
    public final static Context getContext(){
        return appContext;
    }
}
