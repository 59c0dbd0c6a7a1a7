package com.cymevo.DangdutGasentraPajampanganOffline;

/**
 * Marks a component that follows the state of the audio cache.
 */
public interface CacheStatusListener {
}
