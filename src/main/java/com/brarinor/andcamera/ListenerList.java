/*
 * Keeps a list of listeners of type L and notifies each one through a FireHandler callback.
 */
package com.brarinor.andcamera;

import java.util.ArrayList;
import java.util.List;

class ListenerList<L> {
	private List<L> listenerList = new ArrayList<L>();

	public void add(L listener) {
		listenerList.add(listener);
	}

	public void fireEvent(FireHandler<L> fireHandler) {
		// Iterates over a snapshot, so listeners can add or remove themselves during dispatch.
		List<L> copy = new ArrayList<L>(listenerList);
		for (L l : copy) {
			fireHandler.fireEvent(l);
		}
	}

	public void remove(L listener) {
		listenerList.remove(listener);
	}

	public List<L> getListenerList() {
		return listenerList;
	}

	public static interface FireHandler<L> {
		void fireEvent(L l);
	}
}
