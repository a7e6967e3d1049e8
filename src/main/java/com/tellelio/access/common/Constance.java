/*
 * Shared constants for the ZooKeeper and Ram code. ACCESS_BLACKLIST and ACCESS_WHITELIST join
 * PATH_ACCESS and the list name with SEPARATOR, which gives "access/blacklist" and
 * "access/whitelist", the Ram keys that the two listeners write.
 */
package com.tellelio.access.common;

public class Constance {

	public final static int TIMEOUT = 60000;
	public final static String SEPARATOR = "/";
	public final static String NAMESPACE = "ifp2.0";
	
	public final static String PATH_ACCESS = "access";
	public final static String PATH_BLACKLIST = "blacklist";
	public final static String PATH_WHITELIST = "whitelist";
	public final static String SUFFIX_LISTENER = "Listener";
	
	public final static String ACCESS_BLACKLIST = PATH_ACCESS+SEPARATOR+PATH_BLACKLIST;
	public final static String ACCESS_WHITELIST = PATH_ACCESS+SEPARATOR+PATH_WHITELIST;
	
	public final static String PROTOCOL_ZOOKEEPER = "zookeeper://";
}
