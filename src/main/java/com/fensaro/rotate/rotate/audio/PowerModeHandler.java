package com.fensaro.rotate.rotate.audio;

/**
 * Chip types 0x08 and 0x18. LegacyEqualizer already reads their packets: its type 6 branches
 * for power-mode chips (byte 3) are theirs.
 */
public class PowerModeHandler extends LegacyEqualizer {
}
