/*
 * Builds one IfpCuratorZookeeperClient per namespace from registryAddress, caches it, and closes
 * the cached clients on Spring shutdown. connect normalises the address, then returns the cached
 * client or builds one under a lock. destroy closes and clears every cached client, and
 * destroy(namespace) closes just one. The cache is a static map, so all instances of this class
 * share it.
 */
package com.tellelio.access.zookeeper.curator;

import static com.tellelio.access.common.Constance.PROTOCOL_ZOOKEEPER;

import com.tellelio.access.zookeeper.ZookeeperClient;
import com.tellelio.access.zookeeper.ZookeeperTransporter;
import com.tellelio.core.log.Trace;

import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.DisposableBean;

public class IfpCuratorZookeeperTransporter implements ZookeeperTransporter, DisposableBean{

	private static Map<String, ZookeeperClient> zkClientMap = new ConcurrentHashMap<String, ZookeeperClient>();
	private String registryAddress;
	
	@Override
	public ZookeeperClient connect(String namespace) {
		String registryAddr = registryAddress;
		// Fails fast on a missing or blank address, before any cache lookup.
		if(registryAddr == null || registryAddr.trim().length() == 0) {
			throw new IllegalArgumentException("must set property registryAddress to ZookeeperTransporter.");
		}
		//备份地址以?backup=给出,转成逗号分隔的连接串
		if(registryAddr.indexOf("?backup=") > -1) {
			// For example "hostA:2181?backup=hostB:2181" becomes "hostA:2181,hostB:2181"; only the
			// first marker is replaced.
			registryAddr = registryAddr.replaceFirst("\\?backup=", ",");
		}
		
		ZookeeperClient zkClient = zkClientMap.get(namespace);
        // The lock is taken only when no client is cached or the cached one is not connected. A
        // new client is built only when none is cached, so a cached client that is not connected
        // is put back and returned as it is.
        if (zkClient == null || !zkClient.isConnected()) {
            synchronized (this) {
                if (zkClient == null && registryAddr != null) {
                    if (registryAddr.startsWith(PROTOCOL_ZOOKEEPER)) {
                        zkClient = new IfpCuratorZookeeperClient(registryAddr.substring(PROTOCOL_ZOOKEEPER.length()), namespace);
                    } else if(registryAddr.indexOf("//") == -1){
                    	zkClient = new IfpCuratorZookeeperClient(registryAddr, namespace);
                    } else {
                    	Trace.log("CONNECT", 3, "zookeeper address is null or not startWith {} or protocol isn't {}",
                    							 new Object[]{PROTOCOL_ZOOKEEPER, PROTOCOL_ZOOKEEPER});
                    }
                }
                zkClientMap.put(namespace, zkClient);
            }
        }
        return zkClient;
	}

	@Override
	public void destroy() throws Exception {
		if(zkClientMap == null || zkClientMap.isEmpty()) {
			return;
		}
		// Each cached client is closed before the map is cleared, so no client leaves the map
		// while still open.
		synchronized (zkClientMap) {
			for(Entry<String, ZookeeperClient> entry : zkClientMap.entrySet()) {
				entry.getValue().close();
			}
			zkClientMap.clear();
		}
	}

	public void destroy(String namespace) throws Exception {
		// Does nothing when no client is cached for the namespace.
		if(zkClientMap == null || zkClientMap.get(namespace) == null) {
			return;
		}
		synchronized (zkClientMap) {
			zkClientMap.get(namespace).close();
			zkClientMap.remove(namespace);
		}
	}

	public void setRegistryAddress(String registryAddress) {
		this.registryAddress = registryAddress;
	}
	
}
