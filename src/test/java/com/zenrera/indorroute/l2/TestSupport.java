package com.zenrera.indorroute.l2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * What the tests share: the log of a run.
 */
class TestSupport {

	/** The messages that the logger of the class logs while the job runs. */
	static List<String> captureLog(Class<?> loggerClass, Runnable job) {
		List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger logger = Logger.getLogger(loggerClass.getName());
		logger.addHandler(handler);
		try {
			job.run();
		} finally {
			logger.removeHandler(handler);
		}
		return messages;
	}
}
