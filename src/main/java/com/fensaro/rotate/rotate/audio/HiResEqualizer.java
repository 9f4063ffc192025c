/*
 * Configures a hi-res variant of LegacyEqualizer with nine banks over 31 frequencies, and inherits
 * its packet handling unchanged. init does not call LegacyEqualizer.init, so the legacy frequency
 * and gain tables are never loaded for this class.
 */
package com.fensaro.rotate.rotate.audio;

import com.fensaro.rotate.rotate.protocol2.EqConstants;

public class HiResEqualizer extends LegacyEqualizer {
	
	/**
	 * Thirty-one center frequencies in Hz, shared by all nine banks.
	 */
	private static final int[] HIRES_FREQS = new int[]
		{20, 31, 50, 62, 80, 100, 125, 160, 180, 250, 300, 400, 500, 600, 700, 800, 900, 1000, 1500, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 10000, 12000, 14000, 16000, 20000};
	
	/**
	 * One gain row for each preset bank 0..7. Row 0 is flat at 12 and also seeds bank 8.
	 */
	private static final int[][] HIRES_GAINS = new int[][]
		{
			new int[]{12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12},
			new int[]{14, 15, 16, 17, 18, 18, 18, 16, 15, 13, 11, 9, 9, 10, 12, 11, 12, 12, 12, 13, 13, 13, 14, 14, 15, 15, 16, 15, 15, 14, 14},
			new int[]{11, 10, 9, 9, 10, 10, 11, 12, 12, 13, 14, 14, 14, 15, 15, 15, 15, 16, 16, 15, 15, 14, 14, 13, 12, 12, 11, 11, 12, 12, 12},
			new int[]{13, 14, 15, 15, 16, 15, 14, 14, 13, 13, 12, 12, 11, 11, 12, 12, 12, 13, 13, 14, 13, 13, 14, 14, 14, 15, 15, 14, 14, 13, 13},
			new int[]{11, 11, 11, 11, 12, 12, 12, 12, 11, 11, 10, 11, 11, 12, 12, 12, 12, 11, 11, 10, 11, 11, 13, 13, 14, 14, 13, 13, 12, 12, 12},
			new int[]{11, 11, 11, 11, 12, 12, 12, 12, 12, 11, 11, 10, 11, 11, 12, 12, 12, 12, 11, 11, 10, 10, 11, 11, 13, 14, 14, 14, 13, 12, 12},
			new int[]{14, 15, 15, 16, 17, 16, 16, 15, 14, 14, 12, 12, 10, 11, 11, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 16, 15, 15, 14},
			new int[]{12, 13, 13, 14, 15, 15, 15, 16, 15, 15, 14, 14, 13, 12, 12, 11, 10, 11, 11, 12, 12, 13, 13, 14, 15, 15, 16, 16, 14, 14, 13},
		};
	
	@Override
	public void init() {
		com.apkfuns.logutils.LogUtils.a("init.."+this);
		// This static value is shared with every other subclass, and BandEqualizer sets it to 12.
		// Whichever init ran last decides it.
		EqConstants.bandCount = 24;
		// The array length is fixed at nine and does not follow bandCount: banks 0..7 are presets
		// and bank 8 starts flat.
		filterBanks = new EqConstants[9];
		for (int i = 0; i < 8; i++) {
			filterBanks[i] = new EqConstants(i);
			filterBanks[i].setCenterFreqs(HIRES_FREQS);
			filterBanks[i].setGains(HIRES_GAINS[i]);
		}
		filterBanks[8] = new EqConstants(8);
		filterBanks[8].setCenterFreqs(HIRES_FREQS);
		filterBanks[8].setGains(HIRES_GAINS[0]);
	}

}
