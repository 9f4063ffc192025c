/*
 * Variant with its own frequency tables, five slopes and an 11-byte frame that sends both
 * frequencies with their slopes. The instance initializer runs after the HlpData constructor, so
 * its tables and defaults replace the base ones. Every setSpeakType then calls reset.
 */
package com.fensaro.rotate.rotate.protocol2;

import com.apkfuns.logutils.LogUtils;

public class HlpDataFy extends HlpData {
	private byte[] frame = new byte[]{0x5a,0x46, 0x07, 0x00, 0x00,0x00,0x00,0x00,0x00,0x00, 0x00};
	
	{
		hzHighTable = new int[] {20,25,32,40,50,63,80, 100,125,160,180,200,250};
		hzTable = new int[]{1000,1500,2000,2500,3000,3500,4000,4500,5000,5500,6000,7000,8000,10000,12000,14000,16000,18000,20000};
		this.hlpType = 0;
		this.hlpTypeHigh = 0;
		this.setHzHigh(20);
		this.setHz(20000);
		this.setSlops(new int[]{0, 6, 12, 24, 48});
	}
	
	public HlpDataFy() {
		LogUtils.c("init FY");
	}

	@Override
	public void reset() {
		// Types 4 and 5 swap the two tables. The else branch swaps them back when they are swapped
		// (the low-pass table then starts at 20 Hz), so the next type steps through its own tables.
		if (speakType == 4 || speakType == 5) {
			hzHighTable = new int[] {1000,1500,2000,2500,3000,3500,4000,4500,5000,5500,6000,7000,8000,10000,12000,14000,16000,18000,20000};
			hzTable = new int[]{20,25,32,40,50,63,80, 100,125,160,180,200,250};
			// 250 and 20000 are the last entries of the swapped tables, so both indices end on the
			// top step.
			setHz(250);
			setHzHigh(20000);
			setHlpType(0);
			setHlpTypeHigh(0);
		} else {
			if (hzTable[0] < hzHighTable[0]) {
				int[] swapped = hzTable;
				hzTable = hzHighTable;
				hzHighTable = swapped;
			}
			super.reset();
		}
	}

	@Override
	public void setSpeakType(int speakerType) {
		super.setSpeakType(speakerType);
		reset();
	}

	@Override
	public byte[] toBytes() {
		frame[3] = (byte) speakType;
		frame[4] = (byte) (hz >> 8);
		frame[5] = (byte) (hz & 0xFF);
		frame[6] = (byte) hlpType;
		// hzHigh goes big-endian into bytes 7 and 8; byte 10 is never written and stays 0.
		frame[7] = (byte) (hzHigh >> 8);
		frame[8] = (byte) (hzHigh & 0xFF);
		frame[9] = (byte) hlpTypeHigh;
		return frame;
	}
	
	@Override
	public boolean hasHlp() {
		return speakType != 4 && speakType != 5;
	}
	
	@Override
	public String toString() {
		return "HLPData_FY{" +
				"speakType=" + speakType +
				", hz=" + hz +
				", hlptype=" + hlpType +
				", hz_high=" + hzHigh +
				", hlptype_high=" + hlpTypeHigh +
				", haveHlp=" + hasHlp() +
				'}';
	}

}
