/*
 * Hands out integer ids for response listeners and keeps each listener in a sparse array under its
 * id until it is removed by that id; register and unregister are synchronized on the class.
 */
package com.selvalix.accounts.common;

import android.util.SparseArray;

import com.selvalix.accounts.http.Response;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 网络请求回调注册类.
 */
public class ListenerRegistry {
	private static final AtomicInteger idCounter = new AtomicInteger(1);

	private static final SparseArray<Response.Listener> listeners = new SparseArray<Response.Listener>();

	/**
	 * 生成ID.
	 * 
	 * @return
	 */
	public static int nextId() {

		// Lock-free retry loop: ids run from 1 to 16777215 and then wrap, e.g. a stored 16777215
		// is returned and 1 is stored for the next caller.
		for (;;) {
			int id = idCounter.get();
			int newId = id + 1;
			if (newId == 1 << 24) {
				newId = 1;
			}
			if (idCounter.compareAndSet(id, newId))
				return id;
		}
	}

	/**
	 * 网络请求回调注册.
	 * 
	 * @param listener
	 *            网络请求回调
	 * @return
	 */
	public static synchronized int register(Response.Listener listener) {
		int id = nextId();
		// After wrapping, put replaces any listener still held under a reused id.
		listeners.put(id, listener);
		return id;
	}

	/**
	 * 撤销网络请求回调.
	 * 
	 * @param id
	 *            请求ID
	 * @return
	 */
	public static synchronized Response.Listener unregister(int id) {
		// SparseArray.get returns null for an id that is not registered, so null comes back.
		Response.Listener listener = listeners.get(id);
		listeners.remove(id);
		return listener;
	}
}
