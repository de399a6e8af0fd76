package com.mivorio.dev516441.app488490;

/**
 * How the screens play their tracks; the radio screens stream.
 */
public enum PlayerType
{
	STREAM
}
