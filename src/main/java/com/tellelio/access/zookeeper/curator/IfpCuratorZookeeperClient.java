/*
 * Wraps a Curator client behind the ZookeeperClient interface. The constructor builds and starts a
 * namespaced client with exponential-backoff retries. It maps Curator's LOST, CONNECTED and
 * RECONNECTED states to StateListener codes and passes them to every registered state listener.
 * Create and delete ignore "node exists" and "no node", so repeated calls do no harm; any other
 * failure is rethrown as IllegalStateException. Child listeners are kept per path, each paired
 * with one ChildWatcher that re-arms itself on every child event, so notifications continue until
 * removeChildListener clears the watcher's listener.
 */
package com.tellelio.access.zookeeper.curator;

import static com.tellelio.access.common.Constance.TIMEOUT;

import com.tellelio.access.zookeeper.ChildListener;
import com.tellelio.access.zookeeper.StateListener;
import com.tellelio.access.zookeeper.ZookeeperClient;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException.NoNodeException;
import org.apache.zookeeper.KeeperException.NodeExistsException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher.Event.EventType;

public class IfpCuratorZookeeperClient implements ZookeeperClient {

	private final CuratorFramework client;
	/**
	 * A copy-on-write set lets fireStateChanged iterate on Curator's event thread while listeners
	 * are added or removed, and adding the same listener twice keeps only one entry.
	 */
	private final Set<StateListener> stateListeners = new CopyOnWriteArraySet<StateListener>();
	/**
	 * Maps path to (listener to watcher), so a listener added again for the same path reuses its
	 * existing watcher instead of stacking a second one.
	 */
	private final Map<String, Map<ChildListener, ChildWatcher>> childListeners = new ConcurrentHashMap<String, Map<ChildListener, ChildWatcher>>();

	public IfpCuratorZookeeperClient(String connectString, String namespace) {
		// ExponentialBackoffRetry(1000, 3) starts from a 1000 ms base sleep and allows at most 3
		// retries per operation.
		client = CuratorFrameworkFactory.builder()
				.connectString(connectString)
				.namespace(namespace)
				.connectionTimeoutMs(TIMEOUT)
				.retryPolicy(new ExponentialBackoffRetry(1000, 3))
				.build();
		client.getConnectionStateListenable().addListener(new ConnectionStateListener() {
			@Override
			public void stateChanged(CuratorFramework curator, ConnectionState state) {
				// Other Curator states, such as SUSPENDED, are not forwarded to state listeners.
				if(state == ConnectionState.LOST){
					fireStateChanged(StateListener.DISCONNECTED);
				}else if(state == ConnectionState.CONNECTED){
					fireStateChanged(StateListener.CONNECTED);
				}else if(state == ConnectionState.RECONNECTED){
					fireStateChanged(StateListener.RECONNECTED);
				}
			}
		});
		// The Curator listener is attached before start, so the first CONNECTED event reaches it.
		client.start();
	}

	private void fireStateChanged(int state) {
		for(StateListener listener : stateListeners){
			listener.stateChanged(state);
		}
	}

	@Override
	public void create(String path, boolean ephemeral) {
		// Parents are created as needed, so creating "/parent/a" also creates "/parent". If the
		// node already exists it is left as it is, including its original mode.
		try {
			client.create().creatingParentsIfNeeded()
					.withMode(ephemeral ? CreateMode.EPHEMERAL : CreateMode.PERSISTENT).forPath(path);
		} catch (NodeExistsException e) {
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public void delete(String path) {
		try {
			// ZooKeeper deletes only a node without children, so deleting a parent that still has
			// children fails with IllegalStateException.
			client.delete().forPath(path);
		} catch (NoNodeException e) {
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public List<String> getChildren(String path) {
		try {
			// Returns child names relative to path, with no watch set.
			return client.getChildren().forPath(path);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public List<String> addChildListener(String path, ChildListener listener) {
		// Both computeIfAbsent calls are atomic on ConcurrentHashMap, so concurrent adds of one
		// listener share a single watcher. The read below arms that watcher and returns the
		// current children.
		ChildWatcher watcher = childListeners.computeIfAbsent(path, k -> new ConcurrentHashMap<ChildListener, ChildWatcher>())
				.computeIfAbsent(listener, k -> new ChildWatcher(path, k));
		try {
			return client.getChildren().usingWatcher(watcher).forPath(path);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public void removeChildListener(String path, ChildListener listener) {
		Map<ChildListener, ChildWatcher> watchers = childListeners.get(path);
		if(watchers != null){
			ChildWatcher watcher = watchers.remove(listener);
			if(watcher != null){
				// Clearing the listener makes the next event on the still-armed watch return
				// without re-arming, which ends the notification chain.
				watcher.listener = null;
			}
		}
	}

	@Override
	public void addStateListener(StateListener listener) {
		stateListeners.add(listener);
		/* 启动时的连接可能先于注册完成, 已连接则补发CONNECTED */
		if(isConnected()){
			listener.stateChanged(StateListener.CONNECTED);
		}
	}

	@Override
	public void removeStateListener(StateListener listener) {
		stateListeners.remove(listener);
	}

	@Override
	public boolean isConnected() {
		// Reports the state of the underlying ZooKeeper connection.
		return client.getZookeeperClient().isConnected();
	}

	@Override
	public void close() {
		client.close();
	}

	/* 子节点变化时通知listener并重新注册watch, 移除后不再通知 */
	private class ChildWatcher implements CuratorWatcher {

		private final String path;
		/**
		 * Volatile because removeChildListener writes it on the caller's thread and process reads
		 * it on Curator's event thread.
		 */
		private volatile ChildListener listener;

		ChildWatcher(String path, ChildListener listener) {
			this.path = path;
			this.listener = listener;
		}

		@Override
		public void process(WatchedEvent event) throws Exception {
			ChildListener current = listener;
			// EventType.None events report connection changes, not child changes, so they neither
			// notify the listener nor re-arm the watch.
			if(current != null && event.getType() != EventType.None){
				// A ZooKeeper watch fires only once, so the children are re-read with this same
				// watcher to re-arm it. The listener gets the full list: adding "b" under a parent
				// holding "a" delivers [a, b].
				current.childChanged(path, client.getChildren().usingWatcher(this).forPath(path));
			}
		}
	}

}
