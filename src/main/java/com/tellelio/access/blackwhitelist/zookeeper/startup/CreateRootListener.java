/*
 * Attaches each path-to-listener pair in pathListenerMap as a ZooKeeper child watch under folder,
 * and keeps those watches in step with the connection state. Spring calls afterPropertiesSet after
 * transporter, pathListenerMap and folder are set. It then takes the client for NAMESPACE and
 * registers a StateListener. Watches are added on CONNECTED, removed on DISCONNECTED, and removed
 * then added again on RECONNECTED. Each new watch is first fed the node's current children, so
 * each listener starts from the present list.
 */
package com.tellelio.access.blackwhitelist.zookeeper.startup;

import static com.tellelio.access.common.Constance.NAMESPACE;
import static com.tellelio.access.common.Constance.SEPARATOR;

import com.tellelio.access.zookeeper.ChildListener;
import com.tellelio.access.zookeeper.StateListener;
import com.tellelio.access.zookeeper.ZookeeperClient;
import com.tellelio.access.zookeeper.ZookeeperTransporter;
import com.tellelio.core.log.Trace;

import java.util.Map;
import java.util.Map.Entry;

import org.apache.curator.framework.state.ConnectionState;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.StringUtils;

public class CreateRootListener implements InitializingBean{
	
	private ZookeeperTransporter transporter;
	private Map<String, ChildListener> pathListenerMap;
	private String folder;
	
	public CreateRootListener() {
	}

	public void setTransporter(ZookeeperTransporter transporter) {
		this.transporter = transporter;
	}

	public void setPathListenerMap(Map<String, ChildListener> pathListenerMap) {
		this.pathListenerMap = pathListenerMap;
	}

	/**
	 * Strips one trailing separator, so "/acl/" and "/acl" both become "/acl" and folder+"/"+key
	 * holds no double slash; a null or blank folder is stored unchanged.
	 */
	public void setFolder(String folder) {
		if(StringUtils.hasText(folder) && folder.endsWith(SEPARATOR)){
			folder = folder.substring(0, folder.length()-1);
		}
		this.folder = folder;
	}

	/**
	 * No watch is added here; addDiyListener runs only when the client reports CONNECTED or
	 * RECONNECTED to this StateListener.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		final ZookeeperClient zkClient = getZkClient();
		zkClient.addStateListener(new StateListener() {
            @Override
            public void stateChanged(int state) {
                if(state == DISCONNECTED){
                	Trace.log("CONNECT", 0, "zookeeper root:{} connection state change: {}",
        					new Object[]{NAMESPACE, ConnectionState.LOST});
                	removeDiyListener(zkClient);
                }else if(state == CONNECTED){
                	Trace.log("CONNECT", 0, "zookeeper root:{} connection state change: {}",
        					new Object[]{NAMESPACE, ConnectionState.CONNECTED});
                	addDiyListener(zkClient);
                }else if(state == RECONNECTED){
                	Trace.log("CONNECT", 0, "zookeeper root:{} connection state change: {}",
        					new Object[]{NAMESPACE, ConnectionState.RECONNECTED});
                	// Old watches are dropped before new ones are added, so each path is
                	// registered afresh for the restored session.
                	removeDiyListener(zkClient);
                	addDiyListener(zkClient);
                }
            }
		});
	}

	private void addDiyListener(ZookeeperClient zkClient) {
		// A null or empty map means there is nothing to watch, and both add and remove return at
		// once.
		if(pathListenerMap == null || pathListenerMap.size() == 0){
			return;
		}
		for(Entry<String, ChildListener> entry : pathListenerMap.entrySet()){
			try {
				// The node is created as persistent (ephemeral false) before the watch is
				// attached. The children that addChildListener returns are passed straight to the
				// listener to load the current list.
				zkClient.create(folder+SEPARATOR+entry.getKey(), false);
				entry.getValue().childChanged(entry.getKey(), 
						zkClient.addChildListener(folder+SEPARATOR+entry.getKey(), entry.getValue()));
			} catch (Exception e) {
				// A failure on one path is logged, and the loop goes on with the remaining paths.
				e.printStackTrace();
				Trace.log("CONNECT", 3, "can not init {} listener, please make sure zookeeper had ok.", new Object[]{entry.getKey()});
			}
		}
	}

	private void removeDiyListener(ZookeeperClient zkClient) {
		if(pathListenerMap == null || pathListenerMap.size() == 0){
			return;
		}
		for(Entry<String, ChildListener> entry : pathListenerMap.entrySet()){
			try {
				// Uses the same folder+SEPARATOR+key path and the same listener instance that
				// addDiyListener registered, so the client can match the pair.
				zkClient.removeChildListener(folder+SEPARATOR+entry.getKey(), entry.getValue());
			} catch (Exception e) {
				e.printStackTrace();
				Trace.log("CONNECT", 3, "can not init {} listener, please make sure zookeeper had ok.", new Object[]{entry.getKey()});
			}
		}
	}
	
	/**
	 * Protected so that a subclass can supply another client; the transporter caches one client
	 * per namespace.
	 */
	protected ZookeeperClient getZkClient() {
    	return transporter.connect(NAMESPACE);
    }
	
}
