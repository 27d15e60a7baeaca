package com.draviria.publish.logs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static wrapper over android.util.Log. It can also copy lines to a file through LogBuffer and a
 * consumer thread.
 */
public class Log {
	private static boolean loggingEnabled = true;
	private static volatile boolean fileLoggingEnabled = false;
	private static String logFileName;
	private static RandomAccessFile logFile;
	private static File logFD;
	/**
	 * The consumer loop holds one thread while file logging is on, which leaves two for producer
	 * tasks. Lines from the two producers may reach the buffer in a different order than they were
	 * logged.
	 */
	private static ExecutorService logWriter = Executors.newFixedThreadPool(3);
	private static boolean logFileCreated = false;
	/**
	 * Measured in KB. At the default of 512, writing rewinds once its position reaches 524288 bytes.
	 */
	private static int maxLogFileSize = 512;
	private static LOG_LEVEL currentLogLevel = LOG_LEVEL.LOG_LVL2;	// default log LOG_LVL2 + LOG_LVL3
	private static volatile LogBuffer logBuffer;
	
	public static void setLogFileSize(int size) {
		maxLogFileSize = size;
	}
	
	public static int getLogFileSize() {
		return maxLogFileSize;
	}

	public static void enableLogging() {
		loggingEnabled = true;
	}

	public static void disableLogging() {
		loggingEnabled = false;
	}
	
	public static void setLogLevel(LOG_LEVEL lvl) {
		currentLogLevel = lvl;
	}
	
	/**
	 * Any existing file is deleted, so each enable starts with an empty file. "rwd" writes the
	 * content to the device on every write.
	 */
	public static void enableFileLogging(String logFilePath) {
		close();
		logFileName = logFilePath;
		// try creating log file
		try {
			logFD = new File(logFileName);
			if ( logFD.exists() ) {
				logFD.delete();
			}
			logFD.createNewFile();
			logFile = new RandomAccessFile(logFD, "rwd");
			logFile.seek(0);
			logFileCreated = true;
			fileLoggingEnabled = true;
			logBuffer = new LogBuffer();
			bootLogConsumerThread();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void disableFileLogging() {
		if (fileLoggingEnabled) {
			fileLoggingEnabled = false;
			close();
		}
	}
	
	public static String getLogFileName() {
		return logFileName;
	}
	
	public static void close( ) {
		if (logFileCreated) {
			try {
				logFile.close();
			} catch (Exception e) {
			}
		}
	}
	
	public static boolean isFileLoggingEnabled() {
		return fileLoggingEnabled;
	}
	
	private static void writeLog(final String TAG, final String logString) {
		Runnable logProducer = new Runnable() {
			@Override
			public void run() {
				try {
					// Once the write position reaches the size limit, writing restarts at offset 0
					// and goes on from there, overwriting the oldest lines in place. The file length
					// does not shrink.
					if (logFile.getFilePointer() >= maxLogFileSize * 1024) {
						logFile.seek(0);
					}
					String logStr = TAG;
					logStr += ",";
					logStr += logString;
					logStr += "\n";
					// Line format: millis,TAG,message followed by a newline.
					logStr = Calendar.getInstance().getTimeInMillis() + "," + logStr;
					// IMPORTANT: method below is synchronized; ie, only a single thread can execute this method at any point in time
					// rest all who can execute this call will wait for current thread execution of this method & then execute this method one by one
					// putLog places the line in a buffer that the consumer (bootLogConsumerThread) reads from
					logBuffer.putLog(logStr);
				}
				catch (Exception e) {}
			}
		};
		// Returns at once. The file write happens later on a pool thread.
		logWriter.execute(logProducer);
	}
	private static void bootLogConsumerThread() {
		final LogBuffer buffer = logBuffer;
		Runnable logConsumer = new Runnable() {
			@Override
			public void run() {
				// Ends once file logging is disabled or enabled again with a new buffer, so that
				// a consumer does not hold a pool thread for good.
				while (fileLoggingEnabled && buffer == logBuffer) {
					String logStr = buffer.getLog();
					if (logStr != null) {
						try {
							logFile.writeBytes(logStr);
						} catch (IOException e) {
							// After an I/O error no more lines reach the file, and once all 512
							// slots are full, producers block in putLog.
							break; // do not consume any more log lines
						}
					} else { // logStr == null: buffer empty; retry after 3 seconds
						try {
							// A newly buffered line can reach the file up to 3 s late.
							Thread.sleep(3000);
						} catch (InterruptedException e) {}
					}
				}
			}
		};
		logWriter.execute(logConsumer);
	}
	
	public static void i(String TAG, String logString) {
		if (currentLogLevel == LOG_LEVEL.LOG_LVL1 || currentLogLevel == LOG_LEVEL.LOG_LVL2) {
			if (loggingEnabled) {
				android.util.Log.i(TAG, logString);
			}
			if (fileLoggingEnabled) {
				writeLog(TAG, logString);
			}
		}
	}
	
	/**
	 * The exception goes only to logcat. The file line holds just the message.
	 */
	public static void i(String TAG, String logString, Exception e) {
		if (currentLogLevel == LOG_LEVEL.LOG_LVL1 || currentLogLevel == LOG_LEVEL.LOG_LVL2) {
			if (loggingEnabled) {
				android.util.Log.i(TAG, logString, e);
			}
			if (fileLoggingEnabled) {
				writeLog(TAG, logString);
			}
		}
	}
	
	public static void e(String TAG, String logString) {
		if (currentLogLevel == LOG_LEVEL.LOG_LVL1 || currentLogLevel == LOG_LEVEL.LOG_LVL2 ||
				currentLogLevel == LOG_LEVEL.LOG_LVL3) {
			if (loggingEnabled) {
				android.util.Log.e(TAG, logString);
			}
			if (fileLoggingEnabled) {
				writeLog(TAG, logString);
			}
		}
	}
	
	public static void e(String TAG, String logString, Exception e) {
		if (currentLogLevel == LOG_LEVEL.LOG_LVL1 || currentLogLevel == LOG_LEVEL.LOG_LVL2 ||
				currentLogLevel == LOG_LEVEL.LOG_LVL3) {
			if (loggingEnabled) {
				android.util.Log.e(TAG, logString, e);
			}
			if (fileLoggingEnabled) {
				writeLog(TAG, logString);
			}
		}
	}
	
	public static void d(String TAG, String logString) {
		if (currentLogLevel == LOG_LEVEL.LOG_LVL1) {
			if (loggingEnabled) {
				android.util.Log.d(TAG, logString);
			}
			if (fileLoggingEnabled) {
				writeLog(TAG, logString);
			}
		}
	}
	
	public static void d(String TAG, String logString, Exception e) {
		if (currentLogLevel == LOG_LEVEL.LOG_LVL1) {
			if (loggingEnabled) {
				android.util.Log.d(TAG, logString, e);
			}
			if (fileLoggingEnabled) {
				writeLog(TAG, logString);
			}
		}
	}
	
	public static void v(String TAG, String logString) {
		if (currentLogLevel == LOG_LEVEL.LOG_LVL1) {
			if (loggingEnabled) {
				android.util.Log.v(TAG, logString);
			}
			if (fileLoggingEnabled) {
				writeLog(TAG, logString);
			}
		}
	}
	
	public static void v(String TAG, String logString, Exception e) {
		if (currentLogLevel == LOG_LEVEL.LOG_LVL1) {
			if (loggingEnabled) {
				android.util.Log.v(TAG, logString, e);
			}
			if (fileLoggingEnabled) {
				writeLog(TAG, logString);
			}
		}
	}
	
	public static void w(String TAG, String logString) {
		if (currentLogLevel == LOG_LEVEL.LOG_LVL1 || currentLogLevel == LOG_LEVEL.LOG_LVL2) {
			if (loggingEnabled) {
				android.util.Log.w(TAG, logString);
			}
			if (fileLoggingEnabled) {
				writeLog(TAG, logString);
			}
		}
	}
	
	public static void w(String TAG, String logString, Exception e) {
		if (currentLogLevel == LOG_LEVEL.LOG_LVL1 || currentLogLevel == LOG_LEVEL.LOG_LVL2) {
			if (loggingEnabled) {
				android.util.Log.w(TAG, logString, e);
			}
			if (fileLoggingEnabled) {
				writeLog(TAG, logString);
			}
		}
	}
	
}
