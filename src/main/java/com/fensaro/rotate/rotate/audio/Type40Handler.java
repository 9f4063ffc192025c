package com.fensaro.rotate.rotate.audio;

import com.fensaro.rotate.rotate.protocol2.HlpDataFy;

/**
 * Chip type 0x28, a power-mode chip: LegacyEqualizer's type 6 branches for 0x28 and 0x38 (the
 * balance layout) are the ones it takes. Its crossover has both filters, so the first six slots
 * hold HlpDataFy.
 */
public class Type40Handler extends LegacyEqualizer {
    @Override
    public void init() {
        super.init();
        for (int i = 0; i < 6; i++) {
            hlpDatas[i] = new HlpDataFy();
            hlpDatas[i].setSpeakType(i);
        }
    }
}
