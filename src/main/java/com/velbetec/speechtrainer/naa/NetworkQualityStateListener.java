/*
 * Receives the new quality whenever the network quality judgement changes.
 */
package com.velbetec.speechtrainer.naa;

public interface NetworkQualityStateListener {

	void onNetworkQualityChanged(NetworkingQuality newQuality);
}
