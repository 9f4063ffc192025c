/*
 * Shows Bluetooth LE devices as rows, each with a name, an address, a state label and one button
 * whose meaning follows the device's state. setItems copies a device list into the adapter's own
 * list and getItem reads from it, and both lock on the same interned string literal. getView binds
 * each row and installs a click handler that rereads the device state when tapped, then calls
 * onConnect or onDisconnect on the registered listener. Connect buttons on idle devices appear
 * only after enableClick.
 */
package com.fensaro.rotate.rotate.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bluetooth.ble.BleDevice;

import com.fensaro.rotate.rotate.rum.R;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
	private ArrayList<BleDevice> items;
	private Context context;
	private DeviceListener listener;
	/**
	 * Starts false and only enableClick sets it; while it is false, idle rows hide the button and
	 * taps on them do nothing.
	 */
	private boolean clickable = false;

	public DeviceListAdapter(Context context) {
		this.context = context;
		items = new ArrayList<>();
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	@Override
	public BleDevice getItem(int offset) {
		// Both literal strings are the same interned object, so this lock is shared with setItems.
		// An offset at or past the end yields null rather than an exception.
		synchronized ("DeviceAdapter") {
			if (offset < items.size()) {
				return items.get(offset);
			}
		}
		return null;
	}

	public void enableClick(){
		this.clickable = true;
	}
	public void setListener(DeviceListener listener) {
		this.listener = listener;
	}
	/**
	 * Copies element by element, so later changes to the caller's list do not reach the adapter
	 * until setItems is called again.
	 */
	public void setItems(ArrayList<BleDevice> devices) {
		synchronized ("DeviceAdapter") {
			items.clear();
			int size = devices.size();
			for (int i = 0; i < size; i++) {
				items.add(devices.get(i));
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int offset, View view, ViewGroup group) {
		DeviceViewHolder holder = null;
		// A recycled row already carries its holder in the tag; a new row caches its looked-up
		// views there, so findViewById runs once per row view.
		if (view != null) {
			holder = (DeviceViewHolder) view.getTag();
		} else {
			view = View.inflate(context, R.layout.adapter_device, null);
			holder = new DeviceViewHolder();
			view.setTag(holder);
			holder.nameText = (TextView) view.findViewById(R.id.txt_name);
			holder.macText = (TextView) view.findViewById(R.id.txt_mac);
			holder.stateText = (TextView) view.findViewById(R.id.tv_state);
			LinearLayout connected_layout = (LinearLayout) view.findViewById(R.id.layout_connected);
            holder.connectButton = (Button)view.findViewById(R.id.btn_disconnect);

		}
		final BleDevice device = getItem(offset);
		if (device != null) {
			String name = device.getName();
			String mac = device.getAddress();
			// With an empty name, the address moves up to the name line and the address line is
			// blanked.
			if (!name.equals("")) {
				holder.nameText.setText(name);
				holder.macText.setText(mac);
			} else {
				holder.nameText.setText(mac);
				holder.macText.setText("");
			}
			// states 1 and 2: connecting, 3: connected
			switch (device.getState()) {
				case 1:
				case BleDevice.STATE_CONNECTING:
					holder.stateText.setText(R.string.title_connecting);
					holder.connectButton.setVisibility(View.GONE);
					break;
				case BleDevice.STATE_CONNECTED:
					holder.stateText.setText(R.string.bt_disp_connected);
					holder.connectButton.setText(R.string.bt_disp_disconnect);
                    holder.connectButton.setVisibility(View.VISIBLE);
					break;
				// Any other state counts as idle.
				default:
					if(clickable) {
						holder.connectButton.setText(R.string.bt_disp_state_connect);
						holder.connectButton.setVisibility(View.VISIBLE);
					}else{
						holder.connectButton.setVisibility(View.GONE);
					}
					holder.stateText.setText("");
					break;
			}
		}
		// Re-set on every bind so a recycled button acts on the device now in this row; the state
		// is read at tap time, so a device that changed since drawing follows its current state.
		holder.connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					switch (device.getState()) {
						case 1:
						case BleDevice.STATE_CONNECTING:
							break;
						case BleDevice.STATE_CONNECTED:
							listener.onDisconnect(device);
							break;
						default:
							if(clickable) {
								listener.onConnect(device);
							}
							break;
					}
				}
			}
		});
		return view;
	}
	


	public interface DeviceListener {
		public void onConnect(BleDevice device);
		public void onDisconnect(BleDevice device);
	}

	class DeviceViewHolder {
		public TextView nameText;
		public TextView macText;
		public TextView stateText;
		public Button connectButton;
	}

}
