package com.fensaro.rotate.rotate.audio;

/**
 * Chip type 0x05. It shares the EQ screen of chips 7 and 9 (ModeActivity), so it keeps
 * LegacyEqualizer's banks and packet handling.
 */
public class Type5Handler extends LegacyEqualizer {
}
