package com.draviria.publish.logs;

/**
 * Fixed ring of 512 slots shared by producer tasks and the single consumer. Every access goes
 * through the synchronized methods.
 */
class LogBuffer {
	private int bufferLength = 512;
	private int currentProducerIndex = 0;
	private int currentConsumerIndex = 0;
	private LogBufferElement[] buffer = new LogBufferElement[bufferLength];
	
	public LogBuffer() { }
	
	public synchronized void putLog(String logString) {
		LogBufferElement lbe = null;
		// When the ring is full, the producer waits here until the consumer reads this slot's old
		// line. An interrupt drops the new line.
		if (buffer[currentProducerIndex] != null) {
			 while (buffer[currentProducerIndex].isConsumerPending()) {
				 try {
					// wait releases the lock so the consumer can free this slot
					wait(1000);
				 } catch (InterruptedException e) {
					return; // buffer is not in our hands to do anything
				 }
			 }
		}
		buffer[currentProducerIndex] = null;
		lbe = new LogBufferElement(logString);
		lbe.setConsumerPending();
		lbe.setProducerPending();
		buffer[currentProducerIndex] = lbe;
		currentProducerIndex++;
		// Wraps from 511 back to 0.
		currentProducerIndex = currentProducerIndex % bufferLength;
		lbe.unsetProducerPending();
	}
	
	public synchronized String getLog() {
		LogBufferElement lbe = null;
		String logString = null;
		// A null slot or an already read slot returns null, and the consumer then sleeps.
		lbe = buffer[currentConsumerIndex];
		// an already consumed element means nothing new has been produced yet
		if (lbe != null && lbe.isConsumerPending()) {
			while (lbe.isProducerPending() || (! lbe.isConsumerPending())) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return logString;
				}
			}
			logString = buffer[currentConsumerIndex].getLogString();
			lbe.unsetConsumerPending();
			currentConsumerIndex++;
			currentConsumerIndex = currentConsumerIndex % bufferLength;
		}
		return logString;
	}
}
