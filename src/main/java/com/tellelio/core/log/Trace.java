/*
 * Writes an SLF4J message through a logger named by type, choosing the level from an int.
 */
package com.tellelio.core.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志入口: type为日志名, level 0->info, 1->warn, 2及以上->error
 */
public class Trace {

	public static void log(String type, int level, String format, Object... args) {
		Logger logger = LoggerFactory.getLogger(type);
		// Negative levels also log at info.
		if(level <= 0){
			logger.info(format, args);
		}else if(level == 1){
			logger.warn(format, args);
		}else{
			logger.error(format, args);
		}
	}

}
