/*
 * Tests the transporter and the clients it returns against one TestingServer shared by the class,
 * destroying the transporter after each test. The tests cover refusal when no address is set, and
 * addresses with a protocol prefix or a backup parameter. They also check that destroy closes
 * every client and that create and delete can be repeated. Finally they cover the replay of
 * CONNECTED to a late state listener, and child-change delivery that stops after the listener is
 * removed.
 */
package com.tellelio.access.zookeeper.curator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellelio.access.zookeeper.ChildListener;
import com.tellelio.access.zookeeper.StateListener;
import com.tellelio.access.zookeeper.ZookeeperClient;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IfpCuratorZookeeperTransporterTest {

	private static TestingServer server;
	/**
	 * JUnit creates a new test instance per method by default, so each test starts with a fresh
	 * transporter.
	 */
	private final IfpCuratorZookeeperTransporter transporter = new IfpCuratorZookeeperTransporter();

	@BeforeAll
	static void startServer() throws Exception {
		server = new TestingServer();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.close();
	}

	@AfterEach
	void destroy() throws Exception {
		transporter.destroy();
	}

	/**
	 * Waits up to 100 × 100 ms, about 10 s, for the connection.
	 */
	static void awaitConnected(ZookeeperClient client) throws InterruptedException {
		for(int i = 0; i < 100 && !client.isConnected(); i++){
			Thread.sleep(100);
		}
		assertTrue(client.isConnected());
	}

	@Test
	void connectWithoutAddressIsRefused() {
		// No registry address has been set, so connect must throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> transporter.connect("none"));
	}

	@Test
	void connectsWithProtocolAndBackupAddressesAndDestroyCloses() throws Exception {
		transporter.setRegistryAddress("zookeeper://" + server.getConnectString());
		ZookeeperClient first = transporter.connect("first");
		// A plain connect string whose backup parameter points at the same server.
		transporter.setRegistryAddress(server.getConnectString() + "?backup=" + server.getConnectString());
		ZookeeperClient second = transporter.connect("second");
		awaitConnected(first);
		awaitConnected(second);
		// The @AfterEach method calls destroy again, so a second call must not fail for this test
		// to pass.
		transporter.destroy();
		assertFalse(first.isConnected());
		assertFalse(second.isConnected());
	}

	@Test
	void createListenAndDelete() throws Exception {
		transporter.setRegistryAddress(server.getConnectString());
		ZookeeperClient client = transporter.connect("nodes");
		client.create("/parent/a", false);
		// The second create of an existing node must not throw.
		client.create("/parent/a", false);
		assertEquals(Arrays.asList("a"), client.getChildren("/parent"));
		BlockingQueue<Integer> states = new LinkedBlockingQueue<Integer>();
		client.addStateListener(states::add);
		// The client is already connected, so this CONNECTED comes from the replay in
		// addStateListener.
		assertEquals(StateListener.CONNECTED, states.poll(10, TimeUnit.SECONDS));

		BlockingQueue<List<String>> calls = new LinkedBlockingQueue<List<String>>();
		ChildListener listener = (path, children) -> calls.add(children);
		assertEquals(Arrays.asList("a"), client.addChildListener("/parent", listener));
		client.create("/parent/b", false);
		// A single event carries both children, a and b.
		assertEquals(2, calls.poll(10, TimeUnit.SECONDS).size());

		client.removeChildListener("/parent", listener);
		client.delete("/parent/a");
		// Deleting a node that is already gone must not throw.
		client.delete("/parent/a");
		assertEquals(Arrays.asList("b"), client.getChildren("/parent"));
		// Deleting a fires the watch that is still armed, yet no call may arrive after the
		// listener was removed.
		assertNull(calls.poll(1, TimeUnit.SECONDS));
	}

}
