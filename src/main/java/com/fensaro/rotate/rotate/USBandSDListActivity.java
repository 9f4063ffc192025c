/*
 * Lists the tracks of one source from PlayerState and lets a tap start one. onCreate builds the
 * views and adapter before sending the first list request, and onDestroy ends the request;
 * pull-to-load sends the request again. Incoming type 1 frames with code 6 redraw the list and
 * close the request once their byte 4 is 0, while other codes move the playing-track highlight or
 * just redraw. The list shown is the one chosen when initViews builds the adapter.
 */
package com.fensaro.rotate.rotate;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fensaro.rotate.rotate.adapter.MusicListAdapter;
import com.fensaro.rotate.rotate.audio.DspDataManager;
import com.fensaro.rotate.rotate.protocol2.DabData;
import com.fensaro.rotate.rotate.rum.R;
import com.fensaro.rotate.rotate.view.XListView;

import java.util.List;

/**
 * Track list for the source in the "MODE" extra. trackListFrame byte 3 is set to 1 to ask for entries
 * and to 0 to end the request.
 */
public class USBandSDListActivity extends Activity implements AdapterView.OnItemClickListener, XListView.XListViewListener, PacketListener{
	public XListView listView;
	private MusicListAdapter adapter;
	public ConstraintLayout backgroundLayout;
	private DabData playerInfo;
	
	/**
	 * Static and separate from USBandSDActivity.currentMode. It is set from the MODE extra in
	 * initViews.
	 */
	static public String currentMode = "";
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_usband_sdlist);
		CarMediaPlayer.trackActivity(this, false);
		playerInfo = DspDataManager.getHandler().getDabData();

		
		// The views and adapter are built before the request is sent, because onPacketReceived
		// uses the adapter as soon as frames come back.
		initViews();
		
		CarMediaPlayer.trackListFrame[3] = 1;
		CarMediaPlayer.enqueue(CarMediaPlayer.trackListFrame);
	}
	

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the refresh and load-more indicators first, then sends the end request.
		resetListState();
		CarMediaPlayer.trackListFrame[3] = 0;
		CarMediaPlayer.enqueue(CarMediaPlayer.trackListFrame);
	}
	
	@Override
	protected void onStop() {
	  super.onStop();
	  if (!ModeActivity.isAppInForeground(this)){
		  CarMediaPlayer.stopChat();
	  }
	}
	
	private void resetListState(){
		listView.stopRefresh();
	    listView.stopLoadMore();
	}
	
	
	/**
	 * The id of the tapped track is split across playTrackFrame bytes 3 to 6. position indexes the
	 * same list the adapter shows.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// extractByte index 4 goes to byte 3 and index 1 to byte 6. The list is looked up again
		// for each byte, so all four must find the same item at position.
		CarMediaPlayer.playTrackFrame[3] = CarMediaPlayer.extractByte(getTrackList(currentMode).get(position).getId(),4);
		CarMediaPlayer.playTrackFrame[4] = CarMediaPlayer.extractByte(getTrackList(currentMode).get(position).getId(),3);
		CarMediaPlayer.playTrackFrame[5] = CarMediaPlayer.extractByte(getTrackList(currentMode).get(position).getId(),2);
		CarMediaPlayer.playTrackFrame[6] = CarMediaPlayer.extractByte(getTrackList(currentMode).get(position).getId(),1);
		CarMediaPlayer.enqueue(CarMediaPlayer.playTrackFrame);		
	}
	

	public List<MusicItem> getTrackList(String mode) {
		// Both the device message type and the mode string must agree. With mode SD while the
		// message type is 2, for example, the result is otherTracks.
		if (playerInfo.getMsgType() ==1 && mode.equals(getString(R.string.mode_sd)))
			return PlayerState.getInstance().sdTracks;
		else if (playerInfo.getMsgType() ==2 && mode.equals(getString(R.string.mode_usb)))
			return PlayerState.getInstance().usbTracks;
		else if (playerInfo.getMsgType() ==3 && mode.equals(getString(R.string.mode_disc)))
			return PlayerState.getInstance().discTracks;
		else if (playerInfo.getMsgType() ==5 && mode.equals(getString(R.string.mode_cloud)))
			return PlayerState.getInstance().cloudTracks;
		else if (playerInfo.getMsgType() ==4 && mode.equals(getString(R.string.mode_local)))
			return PlayerState.getInstance().localTracks;
		return PlayerState.getInstance().otherTracks;
	}

	@Override
	public void onPacketReceived(byte[] packetData, int type) {
		if (type==1) {
			// Code 6 redraws the list, and byte 4 equal to 0 ends the request. The return keeps
			// code 6 out of the branches below; if the adapter is still null, code 6 matches
			// neither branch and does nothing.
			if (CarMediaPlayer.unsignedByte(packetData[3])==6 ){
				if (adapter!=null){
					adapter.notifyDataSetChanged();
					if (CarMediaPlayer.unsignedByte(packetData[4])==0){
						resetListState();
						CarMediaPlayer.trackListFrame[3] = 0;
						CarMediaPlayer.enqueue(CarMediaPlayer.trackListFrame);
					}
					return;
				}
			}
			
			// Codes below 6 move the highlight only when CarMediaPlayer.playingIdChanged is set.
			// The flag is cleared here, so repeated frames do not redraw.
			if (CarMediaPlayer.unsignedByte(packetData[3])<6){
				if (!CarMediaPlayer.playingIdChanged) {
					return;
				}
				

				CarMediaPlayer.playingIdChanged = false;
				
				adapter.setSelectedId(playerInfo.getPlayingId());
				adapter.notifyDataSetChanged();
			} else if (CarMediaPlayer.unsignedByte(packetData[3])==10){	
				adapter.notifyDataSetChanged();
			}
		}
	}	
	
	public void initViews(){
		backgroundLayout = findViewById(R.id.background_by);
		CarMediaPlayer.applyBackground(backgroundLayout, getResources().getConfiguration().orientation);
		listView = findViewById(R.id.usb_and_sd_list);
		// The mode must be read before getTrackList, which compares it with the localized mode
		// strings.
		currentMode = getIntent().getStringExtra("MODE");
		// The adapter keeps the list chosen at this moment. A later change of message type does
		// not switch it to another list until initViews runs again.
		adapter = new MusicListAdapter(this,getTrackList(currentMode));
		listView.setAdapter(adapter);
		// Enables pull-to-load, which calls onLoadMore to send another list request with byte 3
		// set to 1.
		listView.setPullLoadEnable(true);
		listView.setOnItemClickListener(this);
		listView.setXListViewListener(this);
	}

	@Override
	public void onLoadMore() {
		      CarMediaPlayer.trackListFrame[3] = 1;
			  CarMediaPlayer.enqueue(CarMediaPlayer.trackListFrame);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Inflates the layout again and rebuilds the list view and adapter for it; the list
		// request already sent stays open.
		setContentView(R.layout.activity_usband_sdlist);
		initViews();
	}

	@Override
	protected void onResume() {		
		super.onResume();
		CarMediaPlayer.applyBackground(backgroundLayout, getResources().getConfiguration().orientation);
		ModeActivity.setListener(this);
		
		// Highlights the track playing now whenever the screen returns, because it may have
		// changed while the screen was hidden.
		adapter.setSelectedId(playerInfo.getPlayingId());
		adapter.notifyDataSetChanged();

	}
}
