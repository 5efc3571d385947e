/*
 * Holds the simulation's shared state: the xPC state document, the configuration cache and a list
 * of listeners. readCalibration replaces the cache from a file, reloads the xPC state from it and
 * then notifies listeners. documentUpdated calls each listener in registration order on the
 * caller's thread.
 */
package com.raldavel.simulate.robot;

import com.raldavel.util.ConfigCache;

import java.io.File;
import java.util.ArrayList;

public class SimulationDocument {
	private xPCStateDocument m_xPCState = new xPCStateDocument();
	private String m_DexVersion = "3.7";
	private ConfigCache m_CC = new ConfigCache(null, m_DexVersion);
	private ArrayList<SimulationStateListener> m_alListeners = new ArrayList<>();
	
	SimulationDocument() {
	}
	
	xPCStateDocument getXPCState() {
		return m_xPCState;
	}
	
	ConfigCache getConfigCache() {
		return m_CC;
	}
	
	/**
	 * Read the calibration file and update the state
	 * 
	 * @param f the calibration file
	 */
	void readCalibration(File f) {
		m_CC = new ConfigCache(f, m_DexVersion);
		m_xPCState.readCalibration(m_CC);
		documentUpdated();
	}
	
	public interface SimulationStateListener {
		void stateUpdated();
	}
	
	public void addListener(SimulationStateListener listener) {
		m_alListeners.add(listener);
	}
	
	void documentUpdated() {
		for(SimulationStateListener listener : m_alListeners)
			listener.stateUpdated();
	}
}
