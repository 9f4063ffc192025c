/*
 * Drives a draggable floating volume button and a pop-up panel of vertical volume bars inside one
 * Activity. initFloatButton must run first: it finds the views, places the button (rescaling a
 * stored position after an orientation change), wires the main bar and calls initVolumeBars, which
 * adds low and high bars only when DspDataManager.isType9(). Bar moves update the DSP handler and
 * send a volume frame through CarMediaPlayer, skipping repeated values while dragging and sending
 * again on release. A Handler runs the delayed work: first showing the button, auto-hiding the
 * panel and the long-press action.
 */
package com.fensaro.rotate.rotate.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apkfuns.logutils.LogUtils;
import com.fensaro.rotate.rotate.ByteChannel;
import com.fensaro.rotate.rotate.CarMediaPlayer;
import com.fensaro.rotate.rotate.ModeActivity;
import com.fensaro.rotate.rotate.audio.DspDataManager;
import com.fensaro.rotate.rotate.rum.R;

public class VolumeFloatController implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener, ByteChannel {

  /**
   * Raw screen coordinates of the previous touch event, used to compute the per-move offset.
   */
  int lastTouchX;
  int lastTouchY;
  /**
   * Raw coordinates at ACTION_DOWN, used to measure total travel for telling a tap from a drag.
   */
  int downTouchX;
  int downTouchY;
  /**
   * Static, so the button position outlives this instance and a new controller's initFloatButton
   * can reuse or rescale it.
   */
  private static int viewTop;
  private static int viewBottom;
  private static int viewLeft;
  private static int viewRight;
  int screenWidth;
  int screenHeight;
  /**
   * -1 means no orientation recorded yet; otherwise 1 (wider than high) or 2, as set in
   * initFloatButton.
   */
  private static int lastOrientation=-1;
  private static int moveDistance;

  private ImageView floatingButton;
  private Activity activity;

  private LinearLayout volumePanel;
  public VerticalSeekBar volumeBar = null;
  public TextView volumeText = null;
  /**
   * Only checked when message 0 is handled, so disable() hides the button only if called before
   * that message runs, one second after initFloatButton.
   */
  private boolean enabled = true;
  private LinearLayout highVolumeLayout;
  private LinearLayout lowVolumeLayout;
  public TextView highVolumeText;
  public TextView lowVolumeText;
  public VerticalSeekBar lowVolumeBar;
  public VerticalSeekBar highVolumeBar;
  /**
   * Message codes: 1 long press, 0 first show and placement, 10 re-placement, 2 icon refresh, 3
   * panel auto-hide.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
      case 1:
        // 长按
        LogUtils.a("longclick");
        // After sending source 2, the icon is refreshed one second later through message 2.
        CarMediaPlayer.sendSource(2);
        sendEmptyMessageDelayed(2, 1000L);
        break;
      case 0:
        // Delayed from initFloatButton; layoutFloatButton needs the button's width and height,
        // which are zero until the view has been laid out.
        updateButtonIcon();
        if (enabled) {
          floatingButton.setVisibility(View.VISIBLE);
        }
        layoutFloatButton();
        break;
      case 10:
        layoutFloatButton();
        break;
      case 2:
        updateButtonIcon();
        break;
      case 3: {
        // hide volume panel
        setVolumePanelVisible(false);
        break;
      }

      }
    }
  };

  /**
   * Registers itself as a ByteChannel with ModeActivity, through which write, open and close are
   * called.
   */
  public VolumeFloatController(Activity activity) {
    this.activity = activity;
    ModeActivity.putAudioOut(this);
  }

  /**
   * Removing first keeps only one pending hide, so each interaction restarts the full five
   * seconds.
   */
  private void scheduleHide() {
    handler.removeMessages(3);
    handler.sendEmptyMessageDelayed(3, 5000L);
  }

  private View findViewById(int id) {
    return activity.findViewById(id);
  }

  /**
   * Last value shown or sent for each bar (0 main, 1 low, 2 high), used to skip repeated progress
   * events so an unchanged value is not sent again, and sent on release.
   */
  final int[] volumeLevels = { 0, 0, 0 }; // 0:normal 可调 1:低音 可调 2:高音 可调

  /**
   * One listener serves both bars and tells them apart by view id; labels show progress minus 7,
   * so progress 0 reads -7, 7 reads 0 and 14 reads 7.
   */
  private void initVolumeBars() {
    if (DspDataManager.isType9()) {
      highVolumeLayout = (LinearLayout) findViewById(R.id.lay_vol_h);
      lowVolumeLayout = (LinearLayout) findViewById(R.id.lay_vol_l);
      highVolumeLayout.setVisibility(View.VISIBLE);
      lowVolumeLayout.setVisibility(View.VISIBLE);

      highVolumeBar = (VerticalSeekBar) findViewById(R.id.volume_progressbar_h);
      lowVolumeBar = (VerticalSeekBar) findViewById(R.id.volume_progressbar_l);

      lowHighListener = new VerticalSeekBar.OnSeekChangeListener() {

        @Override
        public void onProgressChanged(VerticalSeekBar verticalBar, int progress, boolean fromUser) {
          scheduleHide();
          if (fromUser) {
            if (verticalBar.getId() == R.id.volume_progressbar_l) {
              if (volumeLevels[1] == progress)
                return;
              volumeLevels[1] = progress;

              // The raw progress, not the shown offset, goes to the DSP handler.
              lowVolumeText.setText("" + (progress - 7));
              DspDataManager.getInstance().getHandler().setLowVolume(progress);
            }else{
              if (volumeLevels[2] == progress)
                return;
              volumeLevels[2] = progress;
              
              highVolumeText.setText("" + (progress - 7));
              DspDataManager.getInstance().getHandler().setHighVolume(progress);  
            }
            // Dragging passes true, so the frame goes out through enqueueIfIdle.
            sendVolumeCommand(true);
          }
        }

        @Override
        public void onStopTrackingTouch(VerticalSeekBar verticalBar) {
          // On release the last recorded level is applied again and sent with enqueue, so the
          // final value is sent even though intermediate drag frames went only through
          // enqueueIfIdle.
          if (verticalBar.getId() == R.id.volume_progressbar_l) {

            lowVolumeText.setText("" + (volumeLevels[1] - 7));
            DspDataManager.getInstance().getHandler().setLowVolume(volumeLevels[1]);
          }else{
            highVolumeText.setText("" + (volumeLevels[2] - 7));
            DspDataManager.getInstance().getHandler().setHighVolume(volumeLevels[2]);
          }
          sendVolumeCommand(false);
        }

        @Override
        public void onStartTrackingTouch(VerticalSeekBar verticalBar) {}
      };

      highVolumeBar.setOnSeekBarChangeListener(lowHighListener);
      lowVolumeBar.setOnSeekBarChangeListener(lowHighListener);

      highVolumeText = (TextView) findViewById(R.id.volume_show_h);
      lowVolumeText = (TextView) findViewById(R.id.volume_show_l);
      // Maxima come from the DSP handler and are set before refreshVolumeLabels applies the stored
      // progress.
      highVolumeBar.setMax(DspDataManager.getInstance().getHandler().getMaxHighVolume());
      lowVolumeBar.setMax(DspDataManager.getInstance().getHandler().getMaxLowVolume());
      refreshVolumeLabels();
    }
  }

  private VerticalSeekBar.OnSeekChangeListener lowHighListener;

  /**
   * Copies the handler's low and high levels into the labels, the bars and volumeLevels[1] and
   * [2], so the next drag compares against the real current value; does nothing when not type 9.
   */
  private void refreshVolumeLabels() {
    if (DspDataManager.isType9()) {
      highVolumeText.setText("" + (DspDataManager.getInstance().getHandler().getHighVolume() - 7));
      highVolumeBar.setProgress(volumeLevels[2] = DspDataManager.getInstance().getHandler().getHighVolume());

      lowVolumeText.setText("" + (DspDataManager.getInstance().getHandler().getLowVolume() - 7));
      LogUtils.a("set volume l:"+DspDataManager.getInstance().getHandler().getLowVolume());
      lowVolumeBar.setProgress(volumeLevels[1] = DspDataManager.getInstance().getHandler().getLowVolume());
    }
  }

  /**
   * Builds the frame by writing handler values into a CarMediaPlayer array in place: type 9 uses
   * bytes 2 to 5 for volume, low, high and mode, otherwise bytes 2 and 3 for volume and mode. Each
   * value is cast to byte, keeping its low 8 bits.
   */
  private void sendVolumeCommand(boolean dragging) {
    if (DspDataManager.isType9()) {

      byte data[] = CarMediaPlayer.volumeLowHighFrame;
      data[2] = (byte) DspDataManager.getInstance().getHandler().getVolume();
      data[3] = (byte) DspDataManager.getInstance().getHandler().getLowVolume(); // 低
      data[4] = (byte) DspDataManager.getInstance().getHandler().getHighVolume(); // 高
      data[5] = (byte) DspDataManager.getInstance().getHandler().getVolumeMode();
      // Drag updates use enqueueIfIdle and releases use enqueue, so frequent drag events differ
      // from the final send.
      if (dragging) {
        CarMediaPlayer.enqueueIfIdle(data);
      } else {
        CarMediaPlayer.enqueue(data);
      }
    } else {
      byte data[] = CarMediaPlayer.volumeFrame;
      data[2] = (byte) DspDataManager.getInstance().getHandler().getVolume();
      data[3] = (byte) DspDataManager.getInstance().getHandler().getVolumeMode();
      if (dragging) {
        CarMediaPlayer.enqueueIfIdle(data);
      } else {
        CarMediaPlayer.enqueue(data);
      }
    }
  }

  /**
   * Only type 5 is handled, refreshing every bar and label from the DSP handler; the incoming
   * bytes are not read here.
   */
  @Override
  public void write(byte[] data, int type) {

    LogUtils.a("Data1:");
    if (type == 5) {
      // The main bar and label exist only after initFloatButton, so this update is skipped until
      // then.
      if (volumeText != null && volumeBar != null) {
        volumeText.setText("" + DspDataManager.getInstance().getHandler().getVolume());
        volumeBar.setMax(DspDataManager.getInstance().getHandler().getMaxVolume());
        volumeBar.setProgress(volumeLevels[0] = DspDataManager.getInstance().getHandler().getVolume());
      }
      refreshVolumeLabels();
    }
  }

  @Override
  public void open() {
    setVolumePanelVisible(true);
  }

  @Override
  public void close() {
    setVolumePanelVisible(false);
    // Also drops a pending re-placement of the button.
    handler.removeMessages(10);
  }

  public void disable() {
    enabled = false;
  }

  /**
   * Pins the button to the left edge and keeps its stored bottom, clamped to the screen height,
   * deriving the top from the height. Example: screenHeight 720, viewBottom 800, height 96 gives
   * bottom 720 and top 624.
   */
  public void layoutFloatButton() {
    viewLeft = 0;
    viewRight = floatingButton.getWidth() + viewLeft;
    LogUtils.a("b:" + viewBottom + " screenHeight:" + screenHeight + "_" + screenWidth);

    if (viewBottom > screenHeight) {
      viewBottom = screenHeight;
    }
    viewTop = viewBottom - floatingButton.getHeight();
    floatingButton.layout(viewLeft, viewTop, viewRight, viewBottom);
    LogUtils.a("init:" + viewLeft + " _" + viewTop + "_" + viewRight + "_" + viewBottom);

  }

  public void initFloatButton() {
    floatingButton = (ImageView) activity.findViewById(R.id.fb_vol);
    floatingButton.setVisibility(View.INVISIBLE);
    floatingButton.setOnTouchListener(this);
    floatingButton.setOnClickListener(this);
    floatingButton.setOnLongClickListener(this);

    // Width and height come from the default display, and the drag clamping in onTouch uses these
    // values.
    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    screenWidth = wm.getDefaultDisplay().getWidth();
    screenHeight = wm.getDefaultDisplay().getHeight();
    LogUtils.a("finish init floatingActionButton:" + floatingButton + "_" + screenWidth + "_" + screenHeight+"t:"+viewTop+"_"+viewBottom+"_"+viewLeft+"_"+viewRight);
    // 1: wider than high, 2: otherwise
    int orientation = 0;
    if (screenWidth > screenHeight) {
      orientation = 1;
      
    } else {
      orientation = 2;
    }
    // Both edges zero means no position stored yet, so the button's bottom starts at mid-screen.
    if (viewTop == 0 && viewBottom == 0) {

      viewBottom = screenHeight / 2;
      LogUtils.a("init height:" + viewTop + " " + (screenHeight / 2));
    } else if(lastOrientation!=orientation){
      float position = (float)viewBottom/screenWidth;
      LogUtils.a("position:"+position);
      viewBottom = (int)(screenHeight*position);
      LogUtils.a("position2:"+(float)viewBottom/screenHeight);
      
      viewTop = viewBottom-floatingButton.getHeight();
      LogUtils.a("top change to :"+viewTop+"_"+viewBottom);
      
    }
    lastOrientation = orientation;
    
    handler.sendEmptyMessageDelayed(0, 1000);

    volumeText = (TextView) activity.findViewById(R.id.volume_show);
    volumeBar = (VerticalSeekBar) activity.findViewById(R.id.volume_progressbar);
    volumePanel = (LinearLayout) activity.findViewById(R.id.lay_vol);

    // Must follow the volumePanel lookup above, since it sets that view's visibility.
    setVolumePanelVisible(false);
    // Same pattern as the low and high bars but without an offset, so the label shows the raw
    // progress.
    volumeBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekChangeListener() {

      @Override
      public void onProgressChanged(VerticalSeekBar verticalbar, int progress, boolean fromUser) {
        scheduleHide();
        if (fromUser) {
          if (volumeLevels[0] == progress)
            return;

          volumeLevels[0] = progress;
          volumeText.setText("" + progress);
          DspDataManager.getInstance().getHandler().setVolume(progress);
          sendVolumeCommand(true);
        }
      }

      @Override
      public void onStopTrackingTouch(VerticalSeekBar verticalBar) {
        volumeText.setText("" + volumeLevels[0]);
        DspDataManager.getInstance().getHandler().setVolume(volumeLevels[0]);
        sendVolumeCommand(false);
      }

      @Override
      public void onStartTrackingTouch(VerticalSeekBar verticalBar) {
      }
    });

    // Seeds the main bar and volumeLevels[0] from the handler, so a first drag to the current
    // value sends nothing.
    volumeText.setText("" + DspDataManager.getInstance().getHandler().getVolume());
    volumeBar.setMax(DspDataManager.getInstance().getHandler().getMaxVolume());
    volumeBar.setProgress(volumeLevels[0] = DspDataManager.getInstance().getHandler().getVolume());

    initVolumeBars();
  }

 

  @Override
  public void onClick(View view) {
    // volumePanelVisible mirrors panel visibility (see setVolumePanelVisible), so a click toggles the
    // panel.
    setVolumePanelVisible(!ModeActivity.volumePanelVisible);
  }

  /**
   * Returning true consumes the long click, so no click follows it; the long-press action itself
   * comes from message 1 scheduled in onTouch.
   */
  @Override
  public boolean onLongClick(View view) {
    return true;
  }

  /**
   * Returns false for taps so the click and long-click listeners still run; only an ACTION_UP
   * after a drag of 10 or more returns true, which suppresses the click.
   */
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN: {
      lastTouchX = (int) event.getRawX();
      lastTouchY = (int) event.getRawY();

      downTouchX = lastTouchX;
      downTouchY = lastTouchY;
      LogUtils.a("action down");
      // Long press fires after 800 ms unless a move of more than 10 pixels or the release cancels
      // it.
      handler.sendEmptyMessageDelayed(1, 800L);
      break;
    }
    case MotionEvent.ACTION_MOVE: {
      // Offset from the previous event, not from the down point, so each move shifts the view by
      // the latest step only.
      final int dx = (int) (event.getRawX() - lastTouchX);
      final int dy = (int) (event.getRawY() - lastTouchY);

      viewLeft = view.getLeft() + dx;
      viewBottom = view.getBottom() + dy;
      viewRight = view.getRight() + dx;
      viewTop = view.getTop() + dy;
      LogUtils.a("l brt:" + viewLeft + "_" + viewBottom + "_" + viewRight + "_" + viewTop);
      // Clamps each edge to the screen while keeping the width or height, so the button cannot be
      // dragged off-screen.
      if (viewLeft < 0) {
        viewLeft = 0;
        viewRight = viewLeft + view.getWidth();
      }
      if (viewTop < 0) {
        viewTop = 0;
        viewBottom = viewTop + view.getHeight();
      }

      if (viewRight > screenWidth) {
        viewRight = screenWidth;
        viewLeft = viewRight - view.getWidth();
      }

      if (viewBottom > screenHeight) {
        viewBottom = screenHeight;
        viewTop = viewBottom - view.getHeight();
      }

      view.layout(viewLeft, viewTop, viewRight, viewBottom);
      lastTouchX = (int) event.getRawX();
      lastTouchY = (int) event.getRawY();
      // Distance is the sum of the absolute x and y offsets. For example, 6 right and 5 up gives
      // 11, which cancels the pending long press.
      moveDistance = Math.abs((int) (event.getRawX() - downTouchX)) + Math.abs((int) (event.getRawY() - downTouchY));
      view.postInvalidate();
      LogUtils.a("start move distance:" + moveDistance);
      if (moveDistance > 10) {
        // 取消长按中断
        handler.removeMessages(1);
      }

      break;
    }
    case MotionEvent.ACTION_UP: {
      // Distance exactly 10 is a drag here, though a move of 10 does not cancel the long press;
      // the long press is removed here anyway.
      moveDistance = Math.abs((int) (event.getRawX() - downTouchX)) + Math.abs((int) (event.getRawY() - downTouchY));

      handler.removeMessages(1);
      // The release snaps the button back to the left edge at its dragged height.
      layoutFloatButton();
      if (moveDistance >= 10) {
        return true;
      }
    }
    // A short ACTION_UP falls through to here and returns false.
    default:
      break;
    }
    return false;
  }

  /**
   * The static flag is written first, since onClick reads it to decide whether to show or hide.
   */
  public void setVolumePanelVisible(boolean visible) {
    ModeActivity.volumePanelVisible = visible;
    LogUtils.a("setVolShow:" + visible);
    if (visible) {

      volumePanel.setVisibility(View.VISIBLE);
      scheduleHide();
    } else {
      handler.removeMessages(3);
      volumePanel.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Mode 0 and mode 1 each have an icon; any other mode leaves the current background unchanged.
   */
  public void updateButtonIcon() {
    if (DspDataManager.getInstance().getHandler().getVolumeMode() == 0) {
      floatingButton.setBackgroundResource(R.drawable.mode_volume_n);
    } else if (DspDataManager.getInstance().getHandler().getVolumeMode() == 1) {
      floatingButton.setBackgroundResource(R.drawable.mode_volume_d);
    }
  }
}
