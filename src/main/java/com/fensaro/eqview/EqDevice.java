package com.fensaro.eqview;

/**
 * A device as EqViewCallback reports it. Nothing reads any field of it.
 */
public class EqDevice {
}
