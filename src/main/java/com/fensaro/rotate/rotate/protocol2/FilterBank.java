package com.fensaro.rotate.rotate.protocol2;

/**
 * The bank kind BandEqualizer builds; it holds nothing beyond EqConstants.
 */
public class FilterBank extends EqConstants {
    public FilterBank(int index) {
        super(index);
    }
}
