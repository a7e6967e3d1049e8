/*
 * Integration test that starts an in-process ZooKeeper server and seeds blacklist and whitelist
 * nodes. It then loads the Spring context and checks through the ramManager bean that ram values
 * follow node creation, deletion and a server restart.
 */
package com.tellelio.access.blackwhitelist;

import static com.tellelio.access.common.Constance.ACCESS_BLACKLIST;
import static com.tellelio.access.common.Constance.ACCESS_WHITELIST;
import static com.tellelio.access.common.Constance.NAMESPACE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tellelio.access.zookeeper.ZookeeperClient;
import com.tellelio.access.zookeeper.curator.IfpCuratorZookeeperClient;
import com.tellelio.ram.Ram;

import java.util.Objects;
import java.util.function.Supplier;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class BlackWhitelistTest {

	/**
	 * Retries up to 300 times with 100 ms pauses, about 30 s, then asserts once more so that a
	 * failure reports the last value seen.
	 */
	static void await(String expected, Supplier<String> actual) throws InterruptedException {
		for(int i = 0; i < 300 && !Objects.equals(expected, actual.get()); i++){
			Thread.sleep(100);
		}
		assertEquals(expected, actual.get());
	}

	@Test
	void followsBlacklistAndWhitelistNodes() throws Exception {
		try (TestingServer server = new TestingServer()) {
			// Set before the context is built, so the context can pick up the server address.
			System.setProperty("zookeeper.address", server.getConnectString());
			ZookeeperClient zk = new IfpCuratorZookeeperClient(server.getConnectString(), NAMESPACE);
			// A separate client writes the nodes, and parent paths are created along the way.
			zk.create("/access/blacklist/10.0.0.1", false);
			zk.create("/access/whitelist/10.0.0.2", false);
			try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("access-context.xml")) {
				Ram ram = context.getBean("ramManager", Ram.class);
				await("10.0.0.1", () -> ram.getRam(ACCESS_BLACKLIST));
				await("10.0.0.2", () -> ram.getRam(ACCESS_WHITELIST));

				zk.create("/access/blacklist/10.0.0.3", false);
				zk.delete("/access/blacklist/10.0.0.1");
				await("10.0.0.3", () -> ram.getRam(ACCESS_BLACKLIST));
				zk.delete("/access/blacklist/10.0.0.3");
				await(null, () -> ram.getRam(ACCESS_BLACKLIST));

				// The whitelist value is dropped from ram, and the server is restarted. The value
				// must reappear, which shows it is reloaded after the reconnect.
				ram.removeRam(ACCESS_WHITELIST);
				server.restart();
				await("10.0.0.2", () -> ram.getRam(ACCESS_WHITELIST));
			} finally {
				zk.close();
			}
		}
	}

}
