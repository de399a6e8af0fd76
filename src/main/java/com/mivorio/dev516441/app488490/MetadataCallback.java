/*
 * Single-method callback through which a metadata read hands back its result.
 */
package com.mivorio.dev516441.app488490;

/**
 * Gets a file's tags on the UI thread, or null when the file could not be read.
 */
public interface MetadataCallback
{
	void onMetadata(MediaMetadata metadata);
}
