package com.peldelia.system.impl.deploy.hot;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Process-wide FIFO of pending hot-update events, filled by producers and drained by
 * HotUpdateThread.
 */
public class HotUpdateQueue {
	/**
	 * Every access locks this list, because LinkedList is not thread-safe. A queued null would
	 * make peek and poll report an empty queue.
	 */
	private static Queue<HotUpdateEvent> queue = new LinkedList<HotUpdateEvent>();

	/**
	 * add one hot update event to application queue
	 * 
	 * @param event
	 *            A instance of {@link HotUpdateEvent}
	 */
	public static void addEventToQueue(HotUpdateEvent event) {
		synchronized (queue) {
			queue.offer(event);
		}
	}

	/**
	 * get one hot update event from application queue
	 * 
	 * @return the removed head event, or null if the queue is empty
	 */
	public static HotUpdateEvent getEventFromQueue() {
		synchronized (queue) {
			return queue.poll();
		}
	}

	/**
	 * query one hot update event from queue
	 * 
	 * @return the head event without removing it, or null if the queue is empty
	 */
	public static HotUpdateEvent queryEventFromQueue() {
		synchronized (queue) {
			return queue.peek();
		}
	}
}
