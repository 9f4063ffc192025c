package com.fensaro.rotate.rotate;

/**
 * The EQ screen ModeActivity opens for its chip types; EQActivity does it all.
 */
public class EQ3Activity extends EQActivity {
}
