/*
 * One log line with two flags that LogBuffer drives: producerPending marks a slot still being
 * filled and consumerPending a line not yet read. Both start false.
 */
package com.draviria.publish.logs;

class LogBufferElement {
	private String log;
	private boolean producerPending;
	private boolean consumerPending;
	public LogBufferElement(String logString) {
		log = logString;
		producerPending = false;
		consumerPending = false;
	}
	
	public void setConsumerPending() {
		consumerPending = true;
	}
	
	public void unsetConsumerPending() {
		consumerPending = false;
	}
	
	public void setProducerPending() {
		producerPending = true;
	}
	
	public void unsetProducerPending() {
		producerPending = false;
	}
	
	public boolean isProducerPending() { return producerPending; }
	
	public boolean isConsumerPending() { return consumerPending; }
	
	public String getLogString() {
		return log;
	}
}
