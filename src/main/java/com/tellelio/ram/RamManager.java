/*
 * Holds string values in nested Guava caches, one level per "/"-separated path segment, across
 * three stores: persistent, timing and temp. addRamVal writes by walking the segments, building a
 * child cache for each inner segment and storing the value under the last one. queryStepByStep and
 * levelQueryAndAdd read the same way; a segment containing * is matched as a pattern against the
 * keys at that level, and every match is followed. delRamVal walks down likewise and drops caches
 * left empty. The Ram interface methods use only the persistent store.
 */
package com.tellelio.ram;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.tellelio.core.log.Trace;
import com.tellelio.ram.exception.RamException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * ram缓存按"/"分隔的路径多级递归存储
 * 查询时路径的每一级可使用*通配
 * 存储类型:
 * persistent->需手动删除
 * timing->30分钟未访问后清理
 * temp->需手动删除
 *
 */
@Component("ramManager")
@Lazy(value=true)
public class RamManager implements Ram {

	/**
	 * Names the three stores; the static block registers each one in ramMap.
	 */
	public static enum RamType{
		RAM_PERSISTENT, RAM_TIMING, RAM_TEMP;
	}
	
	/**
	 * This builder sets no expiry; it builds the persistent and temp stores, every nested level
	 * and the result caches.
	 */
	private static final CacheBuilder<Object, Object> cacheBuilder =  CacheBuilder.newBuilder();
	/**
	 * Only the top-level timing cache is built from this builder. Its entries expire 30 minutes
	 * after last access, while the nested caches under them come from cacheBuilder and do not
	 * expire on their own.
	 */
	private static final CacheBuilder<Object, Object> timeCacheBuilder =  CacheBuilder.newBuilder()
	        .expireAfterAccess(30, TimeUnit.MINUTES);
	
	/*manager*/
	private static final Cache<RamType, Cache<String,Object>> ramMap =  cacheBuilder.build();

	private static final Cache<String,Object> persistentMap =  cacheBuilder.build();
	private static final Cache<String,Object> timingMap =  timeCacheBuilder.build();
	private static final Cache<String,Object> tempMap =  cacheBuilder.build();
	
	static {
		ramMap.put(RamType.RAM_PERSISTENT, persistentMap);
		ramMap.put(RamType.RAM_TIMING, timingMap);
		ramMap.put(RamType.RAM_TEMP, tempMap);
	}
	
	/*path*/
	private String getPathByLevel(String fullPath, int level){
		// split with a max returns at most level parts, the last part holding the rest; "a/b/c" at
		// level 2 gives [a, b/c] and rejoins as "a/b/c", and level 0 means no limit.
		String[] paths = StringUtils.split(fullPath, "/", level);
		return StringUtils.join(paths, "/");
	}
	
    private String[] getStepByStep(Cache<String,Object> ramsMap, String path) throws RamException{
    	// Results are keyed by the matched full path, so a path reached more than once yields one
    	// value.
    	Cache<String, String> returnRamVal = cacheBuilder.build();
		returnRamVal = queryStepByStep(returnRamVal, ramsMap, path, 0);
		return returnRamVal.asMap().values().toArray(new String[(int)returnRamVal.size()]);
    }
    
    private Cache<String, String> queryStepByStep(
			Cache<String, String> returnRamVal,
			Cache<String,Object> ramsMap, String path, int level) throws RamException{
		if(returnRamVal == null){
			returnRamVal =  cacheBuilder.build();
		}
		// A blank path returns the empty result cache.
		if(StringUtils.isNotBlank(path)){
			String[] paths = StringUtils.split(path, "/");
			if(paths.length < level){
				Trace.log("DATA", 0, "no enough depth in path: {}", new Object[]{path});
				return returnRamVal;
			}
			String queryKey = paths[level];
			if(queryKey.indexOf("*") != -1){
				Iterator<String> iterator = ramsMap.asMap().keySet().iterator();
				while(iterator.hasNext()){
					String ramKey = iterator.next();
					if(!ramKey.matches(queryKey.replace("*", ".*"))){
						continue;
					}
					try {
						// The same slot is overwritten on each pass, so the joined path always
						// carries the key currently being visited.
						paths[level] = ramKey;
						levelQueryAndAdd(returnRamVal, ramsMap, StringUtils.join(paths, "/"), level);
					} catch (RamException e) {
						// A failing branch is logged and skipped, so the other matches are still
						// returned.
						Trace.log("DATA", 0, "query ram execption: {}", e);
					}
				}
				return returnRamVal;
			}else{
				levelQueryAndAdd(returnRamVal, ramsMap, path, level);
			}
		}
		return returnRamVal;
	}
	
	private void levelQueryAndAdd(Cache<String, String> returnRamVal,
			Cache<String, Object> ramsMap, String path, int level)
			throws RamException {
		String[] paths = StringUtils.split(path, "/");
		if(paths.length < level){
			throw new RamException("no enough depth in path: "+path);
		}
		String queryKey = paths[level];
		Object ramValue = ramsMap.getIfPresent(queryKey);
		// A child cache with segments still left means the walk descends. The pre-increment passes
		// the next segment index, and the whole path is parsed again at that depth.
		if(ramValue instanceof Cache && (paths.length - 1) > level){
			queryStepByStep(returnRamVal, (Cache<String,Object>) ramValue, 
					path, ++level);
		}else if((paths.length - 1) == level){
			if(ramValue != null){
				returnRamVal.put(path, ramValue.toString());
			}
		}else{
			// Segments remain but the value is a missing key or a leaf string. The wildcard loop
			// catches this exception; a query without a wildcard passes it up, and getRam then
			// returns null, for example for "access/blacklist/x" while "access/blacklist" holds a
			// string.
			throw new RamException(
				"no enough depth in path: "+getPathByLevel(path, level)+", value: "+ramValue);
		}
	}

	private void addRamVal(Cache<String,Object> ramsMap, String path, String value, int level, boolean cover) throws RamException{
		String[] paths = StringUtils.split(path, "/");
		String key = paths[level];
		Object ramValue = ramsMap.getIfPresent(key);
		// Missing inner segments get a new child cache, so writing "a/b/c" into an empty store
		// builds a→b→c.
		if(ramValue == null && (paths.length - 1) > level){
			ramValue = cacheBuilder.build();
			ramsMap.put(key, ramValue);
		}
		if(ramValue instanceof Cache && (paths.length - 1) > level){
			addRamVal((Cache<String,Object>) ramValue, path, value, ++level, cover);
		}else{
			// A leaf string blocks a deeper path here. Every public setter passes cover false, so
			// the write throws and the setter only logs it.
			if((paths.length - 1) > level){
				if(!cover){
					throw new RamException("path:"+getPathByLevel(path, level)+
							" had value:"+ramValue.toString()+", and cann't cover");
				}
				Trace.log("DATA", 0, "cover old value key:{}, value:{}", 
						new Object[]{getPathByLevel(path, level), ramValue.toString()});
				ramValue = new Hashtable<Object, Object>();
				ramsMap.put(key, ramValue);
				addRamVal(ramsMap, path, value, level, cover);
			}else{
				// The last segment is overwritten whatever it held; setting "access" replaces any
				// subtree under it.
				ramsMap.put(key, value);
			}
		}
	}
	
	private void delRamVal(Cache<String,Object> ramsMap, String path, int level) throws RamException{
		String[] paths = StringUtils.split(path, "/");
		String key = paths[level];
		Object ramValue = ramsMap.getIfPresent(key);
		if(ramValue instanceof Cache && (paths.length - 1) > level){
			delRamVal((Cache<String,Object>) ramValue, path, ++level);
			// An emptied child cache is dropped from its parent, so removing the only entry
			// "access/blacklist" also removes "access".
			if(((Cache<String,Object>) ramValue).size() == 0){
				ramsMap.asMap().remove(key);
			}
		}else{
			if((paths.length - 1) > level){
				// A path deeper than what is stored, including one through a missing key, throws;
				// the remove methods log it and leave the store unchanged.
				throw new RamException("no enough depth in path: "+getPathByLevel(path, level)+", value: "+ramValue);
			}
			ramsMap.asMap().remove(paths[level]);
		}
	}
	
	/* public operation */
	public String getPersistentRam(String key) throws RamException{
		// Returns the first matched value, or null when nothing matches; a path without * matches
		// at most one.
		String[] values = getStepByStep(persistentMap, key);
		return values.length>0?values[0]:null;
	}
	public String[] queryPersistentRam(String key) throws RamException {
		return getStepByStep(persistentMap, key);
	}
	/**
	 * Every setter starts at level 0 with cover false; failures are logged, not thrown.
	 */
	public void setPersistentRam(String key, String value) {
		try {
			addRamVal(persistentMap, key, value, 0, false);
		} catch (RamException e) {
			Trace.log("DATA", 0, "path: {} setPersistentRam execption: {}", new Object[]{key, e});
		}
	}
	public void removePersistentRam(String key) {
		try {
			delRamVal(persistentMap, key, 0);
		} catch (RamException e) {
			Trace.log("DATA", 0, "path: {} removePersistentRam execption: {}", new Object[]{key, e});
		}
	}
	
	public String getTimingRam(String key) throws RamException{
		// Same lookup as the persistent store, run against the timing store.
		String[] values = getStepByStep(timingMap, key);
		return values.length>0?values[0]:null;
	}
	public String[] queryTimingRam(String key) throws RamException {
		return getStepByStep(timingMap, key);
	}
	public void setTimingRam(String key, String value) {
		try {
			addRamVal(timingMap, key, value, 0, false);
		} catch (RamException e) {
			Trace.log("DATA", 0, "path: {} setTimingRam execption: {}", new Object[]{key, e});
		}
	}
	public void removeTimingRam(String key) {
		try {
			delRamVal(timingMap, key, 0);
		} catch (RamException e) {
			Trace.log("DATA", 0, "path: {} removeTimingRam execption: {}", new Object[]{key, e});
		}
	}
	
	public String getTempRam(String key) throws RamException{
		// Same lookup as the persistent store, run against the temp store.
		String[] values = getStepByStep(tempMap, key);
		return values.length>0?values[0]:null;
	}
	public String[] queryTempRam(String key) throws RamException {
		return getStepByStep(tempMap, key);
	}
	public void setTempRam(String key, String value) {
		try {
			addRamVal(tempMap, key, value, 0, false);
		} catch (RamException e) {
			Trace.log("DATA", 0, "path: {} setTempRam execption: {}", new Object[]{key, e});
		}
	}
	public void removeTempRam(String key) {
		try {
			delRamVal(tempMap, key, 0);
		} catch (RamException e) {
			Trace.log("DATA", 0, "path: {} removeTempRam execption: {}", new Object[]{key, e});
		}
	}

	/* for interface */
	public String getRam(String key) {
		// Reads only the persistent store; a lookup exception is logged and reported as null, the
		// same result as an absent key.
		try {
			return getPersistentRam(key);
		} catch (RamException e) {
			Trace.log("DATA", 0, "path: {} getRam execption: {}", new Object[]{key, e});
			return null;
		}
	}
	/**
	 * For the access lists the value is the comma-joined child names, and it is logged before
	 * being stored persistently.
	 */
	public void setRam(String key, String value) {
		Trace.log("DATA", 0, "add ram key: {}, value: {}", new Object[]{key, value});
		setPersistentRam(key, value);
	}
	/**
	 * Removing a list key deletes it through delRamVal, which also drops any parent cache left
	 * empty.
	 */
	public void removeRam(String key) {
		Trace.log("DATA", 0, "remove ram key: {}", new Object[]{key});
		removePersistentRam(key);
	}
	
}
