/*
 * Sets up nine equalizer banks over 20 frequencies and interprets type 0x06 packets after
 * AudioState has declined them. Byte 3 selects between a power-mode-chip path and a plain path for
 * several sub-commands, and DspDataManager flags choose further branches. The channel grid is
 * forced to 14 by 14 before any sub-command runs, so positions from case 2 are measured from its
 * centre.
 */
package com.fensaro.rotate.rotate.audio;

import com.fensaro.rotate.rotate.protocol2.EqConstants;

public class LegacyEqualizer extends AudioState {
	
	/**
	 * Twenty center frequencies in Hz, used by every bank that init builds.
	 */
	private static int[] LEGACY_FREQS = new int[]
		{31, 50, 62, 100, 125, 180, 250, 300, 500, 800, 1000, 1500, 2000, 3000, 4000, 6000, 8000, 12000, 14000, 16000};
	
	/**
	 * Each row holds 20 gains followed by zero padding. Row 0 is flat at 12 and seeds bank 8.
	 */
	private static final int[][] LEGACY_GAINS = new int[][]
		{
			new int[]{12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			new int[]{14, 15, 17, 18, 18, 15, 11, 9, 10, 12, 12, 12, 13, 13, 14, 14, 15, 16, 15, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			new int[]{11, 10, 9, 10, 11, 12, 13, 14, 14, 15, 15, 15, 16, 15, 14, 13, 12, 11, 12, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			new int[]{13, 14, 15, 16, 15, 14, 13, 12, 10, 11, 12, 12, 13, 14, 13, 14, 14, 15, 14, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			new int[]{11, 11, 11, 12, 12, 12, 11, 10, 11, 12, 12, 12, 11, 10, 11, 13, 14, 14, 13, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			new int[]{12, 13, 13, 13, 14, 13, 12, 12, 12, 12, 12, 12, 12, 12, 12, 13, 14, 15, 14, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			new int[]{14, 15, 16, 17, 16, 15, 14, 12, 10, 11, 11, 11, 12, 13, 14, 15, 16, 16, 15, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			new int[]{12, 13, 14, 15, 15, 16, 15, 14, 13, 12, 11, 10, 11, 12, 13, 14, 15, 16, 14, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		};
	
	@Override
	public void init() {
		com.apkfuns.logutils.LogUtils.a("init.."+this);
		// This static value is shared with the other subclasses, so it must be set again whenever
		// this class is initialised after BandEqualizer.
		EqConstants.bandCount = 24;
		filterBanks = new EqConstants[9];
		for (int i = 0; i < 8; i++) {
			filterBanks[i] = new EqConstants(i);
			filterBanks[i].setCenterFreqs(LEGACY_FREQS);
			filterBanks[i].setGains(LEGACY_GAINS[i]);
		}
		filterBanks[8] = new EqConstants(8);
		filterBanks[8].setCenterFreqs(LEGACY_FREQS);
		filterBanks[8].setGains(LEGACY_GAINS[0]);
	}

	@Override
	public boolean parse(int type, byte[] data) {
		if (super.parse(type, data)) return true;
		if (type == 0x06) {
			// The size is reset on each packet so that case 2 subtracts 7 on both axes, for
			// example byte 10 becomes 3.
			if (getChannelState().getWidth() != 14) getChannelState().setWidth(14);
			if (getChannelState().getHeight() != 14) getChannelState().setHeight(14);
			switch(toUnsigned(data[4])) {
			case 0x00:
				setBandMode(toUnsigned(data[5]));
				break;
			case 0x01:
				selectBank(0);
				// byte 5 is read signed, so raw values above 127 become negative and are rejected
				// below.
				bandIndex = data[5];
				if (data.length > 8) {
					// The frequency word in bytes 6..7 is only logged. Only the gain from byte 8
					// is applied, and only to equalizer 0.
					com.apkfuns.logutils.LogUtils.b("== set freq:" + data[5] + ":" + toUnsignedWord(data[6], data[7]));
					EqConstants.EqBand[] bands = getEqualizer(0).getBands();
					if (bandIndex >= 0 && bandIndex < bands.length) {
						bands[bandIndex].setGain(toUnsigned(data[8]));
					}
				}
				break;
			case 0x02:
				if (DspDataManager.isPowerModeChip(toUnsigned(data[3]))) {
					com.apkfuns.logutils.LogUtils.a("getAK7604BalanceData update channel:" + data[5] + " " + data[6]);
					if (DspDataManager.isType40Or56()) {
						parseBalance(data);
					} else {
					// The row comes from byte 5. Bytes 5..7 are then copied into its first three
					// entries, so entry 0 always equals the row number. The copy needs at least 8
					// bytes and a row with at least 3 entries.
					int row = toUnsigned(data[5]);
					if (data.length > 7 && row < getBandGains().length && getBandGains()[row].length > 2) {
					getBandGains()[row][0] = toUnsigned(data[5]);
					getBandGains()[row][1] = toUnsigned(data[6]);
					getBandGains()[row][2] = toUnsigned(data[7]); 
					}
					}
				} else {
					// Without a power-mode chip, bytes 5 and 6 are grid positions made relative to
					// the grid centre.
					getChannelState().setX(toUnsigned(data[5])-getChannelState().getWidth()/2);
					getChannelState().setY(toUnsigned(data[6])-getChannelState().getHeight()/2);
				}
				break;
			case 0x03:
				if (DspDataManager.isPowerModeChip(toUnsigned(data[3]))) {
					getChannelState().setMode(toUnsigned(data[5]));
				} else {
					// Without a power-mode chip, byte 5 sets the speaker mode instead of the
					// channel mode.
					setSpeakerMode(toUnsigned(data[5]));
				}
				break;
			case 0x04:
				if (DspDataManager.isPowerModeChip(toUnsigned(data[3]))) {
					channelSettings.setBandData(data);
				}
				break;
			case 0x06:
				if (DspDataManager.isPowerModeChip(toUnsigned(data[3]))) {
					channelSettings.setFlags(data);
				}
				break;
			case 0x07:
				if (DspDataManager.isPowerModeChip(toUnsigned(data[3]))) {
					// In power mode the packet updates the HLP data. Otherwise signed byte 5
					// becomes the channel level.
					if (DspDataManager.isPowerMode()) {
						updateHlpData(data);
					} else {
						channelSettings.setLevel(data[5]);
					}
				}
				break;
			case 0x08:
				com.apkfuns.logutils.LogUtils.a("init eq:");
				initEq(data);
				break;
			case 0x09:
				parseExtra(data);
				break;
			}
		}
		// Every packet counts as handled, including other types and unknown sub-commands.
		return true;
	}
}
