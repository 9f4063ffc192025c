/*
 * Variant that steps both frequencies by 1 Hz within limits chosen per speaker type, instead of
 * walking the tables, and sends a 12-byte frame. reset sets the limits, start frequencies, slope
 * indices and six slopes for speaker types 0 to 8, so slope indices 0 to 5 are valid. Any other
 * type leaves the previous state in place. parse reads a reply that carries both frequencies and
 * both slopes.
 */
package com.fensaro.rotate.rotate.protocol2;

import com.apkfuns.logutils.LogUtils;

public class HlpDataFy2 extends HlpData {
	private byte[] frame = new byte[]{0x5A,0x46, 0x07, 0x00, 0x00,0x00,0x00, 0x00,0x00,0x00,0x00,0x00};

	public HlpDataFy2() {
		LogUtils.c("init FY2");
	}
	/**
	 * hz may not go below hzHigh, and the minHz check runs last, so it wins. For example, with hz
	 * 160, hzHigh 160 and minHz 20, the result stays 160.
	 */
	@Override
	public int prevHz() {
		hz--;
		if (hz < hzHigh) {
			hz = hzHigh;
		}
		if (hz < minHz) {
			hz = minHz;
		}
		return hz;
	}

	@Override
	public void reset() {
		// The start frequencies need not be table entries: setHz stores them anyway, and the
		// overridden step methods never use the table index.
		switch (speakType) {
			case 0:
				minHz = 20;
				maxHz = 20000;
				minHighHz = 20;
				maxHighHz = 20000;
				setHz(20000);
				setHzHigh(20);
				setHlpType(0);
				setHlpTypeHigh(0);
				setSlops(new int[]{0,6, 12, 24,36,48});
				break;
			case 1:
				minHz = 20;
			    maxHz = 20000;
			    minHighHz = 20;
		    	maxHighHz = 20000;
		    	setHz(20000);
			    setHzHigh(20);
			    setHlpType(0);
			    setHlpTypeHigh(0);
			    setSlops(new int[]{0,6, 12, 24,36,48});
			    break;
			case 2:
				minHz = 20;
	    		maxHz = 160;
	    		minHighHz = 20;
	    		maxHighHz = 160;
	    		setHz(160);
	    		setHzHigh(20);
	    		setHlpType(0);
	    		setHlpTypeHigh(0);
	    		setSlops(new int[]{0,6, 12, 24,36,48});
	    		break;
			case 3:
				minHz = 5000;
		    	maxHz = 20000;
		    	minHighHz = 5000;
		    	maxHighHz = 20000;
		    	setHz(20000);
		    	setHzHigh(5000);
		    	setHlpType(2);
		    	setHlpTypeHigh(2);
		    	setSlops(new int[]{0,6, 12, 24,36,48});	
		    	break;
			case 4:
				minHz = 63;
		    	maxHz = 5000;
		    	minHighHz = 63;
		    	maxHighHz = 5000;
		    	setHz(5000);
		    	setHzHigh(63);
		    	setHlpType(2);
		    	setHlpTypeHigh(2);
		    	setSlops(new int[]{0,6, 12, 24,36,48});
		    	break;
			case 5:
				 minHz = 20;
		    	 maxHz = 160;
		    	 minHighHz = 20;
		    	 maxHighHz = 160;
		    	 setHz(160);
		    	 setHzHigh(20);
		    	 setHlpType(2);
		    	 setHlpTypeHigh(2);
		    	 setSlops(new int[]{0,6, 12, 24,36,48});
		    	 break;
			case 6:
				minHz = 5000;
		    	maxHz = 20000;
		    	minHighHz = 5000;
		    	maxHighHz = 20000;
		    	setHz(20000);
		    	setHzHigh(5000);
		    	setHlpType(2);
		    	setHlpTypeHigh(2);
		    	setSlops(new int[]{0,6, 12, 24,36,48});
		    	break;
			case 7:
				minHz = 630;
		    	maxHz = 6300;
		    	minHighHz = 630;
		    	maxHighHz = 6300;
		    	setHz(6300);
		    	setHzHigh(630);
		    	setHlpType(2);
		    	setHlpTypeHigh(2);
		    	setSlops(new int[]{0,6, 12, 24,36,48});
		    	break;
			case 8:
				minHz = 63;
		    	maxHz = 630;
		    	minHighHz = 63;
		    	maxHighHz = 630;
		    	setHz(630);
		    	setHzHigh(63);
		    	setHlpType(2);
		    	setHlpTypeHigh(2);
		    	setSlops(new int[]{0,6, 12, 24,36,48});
		    	break;
		}
	}

	@Override
	public void setSpeakType(int speakerType) {
		super.setSpeakType(speakerType);
		reset();
	}

	@Override
	public byte[] toBytes() {
		// speaker type is sent as a group of three and the index within it
		frame[3] = (byte) (speakType / 3);
		// For example, type 7 gives group 2 and index 1, and types 0 to 2 share group 0.
		frame[4] = (byte) ((byte) speakType % 3);
		LogUtils.b("hlp:"  + speakType + " "+ frame[3] + "_" + frame[4]);
		frame[5] = (byte) (hz >> 8);
		frame[6] = (byte) (hz & 0xFF);
		frame[7] = (byte) hlpType;
		frame[8] = (byte) (hzHigh >> 8);
		frame[9] = (byte) (hzHigh & 0xFF);
		frame[10] = (byte) hlpTypeHigh;
		return frame;
	}
	@Override
	protected String formatHz(int hz) {
		 // Frequencies are shown in whole hertz, so 20000 shows as "20000Hz".
		 return hz +"Hz";
	}
	@Override
	public boolean hasHlp() {
		return minHighHz > 0;
	}
	@Override
	public boolean hasHighHlp() {
		return minHz > 0;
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
	@Override
	public int nextHzHigh() {
		// Clamps first to maxHighHz and then to hz, so hzHigh never passes hz.
		hzHigh++;
		if ( hzHigh > maxHighHz) {
			hzHigh = maxHighHz;
		}

		if (hzHigh > hz) {
			hzHigh = hz;
		}
		return hzHigh;
	}

	@Override
	public int nextHz() {

        hz ++;
		if (hz > maxHz) {
			hz = maxHz;
		}
		return hz;
	}

	@Override
	public void parse(byte[] data) {
		// The reply is two bytes longer than the frame: hz sits in bytes 7 and 8, its slope in 9,
		// hzHigh in 10 and 11, and its slope in 12. Both slope bytes must be 0 to 5 as signed
		// values, or nothing changes.
		if (data == null || data.length <= frame.length) {
			return;
		}
		if (data[frame.length] >= 6 || data[frame.length] < 0 || data[frame.length - 3] >= 6 || data[frame.length - 3] < 0) {

			LogUtils.b("========wrong hlp data index:=======" +data[frame.length]);

			return;
		}
		setHz(toUnsignedWord(data[frame.length - 5], data[frame.length - 4]));
		setHlpType(toUnsigned(data[frame.length - 3]));

		setHzHigh(toUnsignedWord(data[frame.length - 2], data[frame.length - 1]));
		setHlpTypeHigh(toUnsigned(data[frame.length]));


	}
	@Override
	public int prevHzHigh() {
		hzHigh--;
		if (hzHigh < minHighHz) {
			hzHigh = minHighHz;
		}
		return hzHigh;
	}

}
