/*
 * Tests that the embedded web app answers calls routed back to itself through Eureka and the
 * ribbon HTTP connectors. The class setup starts Jetty, waits until the client can pick an
 * instance for the ifp-web vip with the roundRobin rule, and fills one shared header map. The
 * tests then go through the gateway and eureka actions by plain GET, through both connector
 * classes with full and short URLs, and through a connector's connection pool. The pool tests rely
 * on getIdleConnect and releaseConnect working on the same pool list of one connector instance.
 */
package com.tellelio.gateway.ribbon.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tellelio.TestWebApp;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataMap;
import com.tellelio.gateway.connector.AbstractHttpConnector;
import com.tellelio.gateway.connector.connect.HttpConnect;
import com.tellelio.gateway.connector.connect.IConnect;
import com.tellelio.gateway.exception.GatewayConnectException;
import com.tellelio.netflix.eureka.util.EurekaClientUtils;
import com.tellelio.netflix.ribbon.action.EurekaServiceAction;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandMetrics;

/**
 * The web app calls itself: Eureka picks the instance, a connector sends over HTTP.
 */
public class GatewayTest {
	/**
	 * Filled once in the class setup and shared by every test; with no action set, the transCode
	 * value decides the path, so a short-URL send ends in userInfo.do, as the pool reuse test
	 * checks.
	 */
	private static final DataMap HEAD = new DataMap();

	@BeforeClass
	public static void registered() throws Exception {
		TestWebApp.start();
		// The key is vip and rule joined by an ampersand; getServer answers null until the
		// client's cached registry lists the instance, and waitFor keeps polling for up to 30 s.
		TestWebApp.waitFor(() -> null != EurekaClientUtils.getServer("ifp-web&roundRobin"));
		HEAD.put("transCode", new DataField("transCode", "userInfo"));
	}

	/**
	 * Builds a short-URL connector on the ifp-web vip; for example, connector(1, 1000) lets one
	 * connection out and makes the next caller wait up to 1000 ms for a release.
	 */
	private static EurekaRibbonHttpConnector connector(int maxSize, int waitIdleTimeOut) {
		EurekaRibbonHttpConnector conn = new EurekaRibbonHttpConnector();
		conn.setVipAddr("ifp-web");
		conn.setLoadBalanceRule("roundRobin");
		conn.setFullUrl(false);
		conn.setMaxSize(maxSize);
		conn.setWaitIdleTimeOut(waitIdleTimeOut);
		return conn;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void gatewayActionsAnswerTheNamedLogic() throws Exception {
		// Each answer is a form-encoded string that fromForm decodes, so numbers such as the order
		// count come back as text.
		assertEquals("Bob", TestWebApp.get("gatewayUserInfo.do?logonId=bob").get("userName"));
		assertEquals("2", TestWebApp.get("gatewayUserInfo.do?logonId=alice").get("orderCount"));
		assertEquals("pen", ((List<Map<String, String>>) TestWebApp.get(
				"gatewayOrderList.do?logonId=alice").get("orders")).get(1).get("item"));
	}

	@Test
	public void eurekaServiceActionCallsTheMvcAction() throws Exception {
		assertEquals("Alice", TestWebApp.get("eurekaUserInfo.do?logonId=alice").get("userName"));
		// main's vip is not registered: Connector2 falls back to the application name
		EurekaServiceAction.main(new String[0]);
		// Hystrix keeps metrics for a key only once a command with that key has been created, so
		// this shows that main ran its call through Hystrix.
		assertNotNull(HystrixCommandMetrics.getInstance(HystrixCommandKey.Factory
				.asKey("loginAction")));
	}

	@Test
	public void connectorsFullAndShortUrl() throws Exception {
		// Full URL with the action named here, so the body is only the form data and no header map
		// is needed.
		EurekaRibbonHttpConnector full = connector(-1, 0);
		full.setFullUrl(true);
		full.setAction("userInfo");
		assertTrue(full.sendAndReceive("logonId=bob").toString().contains("userName=Bob"));
		EurekaRibbonHttpConnector2 short2 = new EurekaRibbonHttpConnector2();
		short2.setVipAddr("ifp-web");
		short2.setUrl(TestWebApp.ROOT);
		// Short URL off the app root: the logic to call comes from the transCode in the header
		// map.
		short2.setFullUrl(false);
		assertTrue(short2.sendAndReceive("logonId=bob", HEAD).toString()
				.contains("userName=Bob"));
	}

	@Test
	public void poolReusesItsConnection() throws Exception {
		EurekaRibbonHttpConnector conn = connector(1, -1);
		// With maxSize 1 and a wait of -1, a second getIdleConnect on a taken pool would throw, so
		// the second send only works if the first gave its connection back.
		assertTrue(conn.sendAndReceive("logonId=bob", HEAD).toString().contains("Bob"));
		assertTrue(conn.sendAndReceive("logonId=alice", HEAD).toString().contains("Alice"));
		assertEquals(1, conn.getPoolList().size());
		assertTrue(((HttpConnect) conn.getPoolList().get(0)).getUrl().endsWith(
				"/ifp-web/userInfo.do"));
	}

	@Test
	public void poolGrowsToMaxSizeThenFails() throws Exception {
		EurekaRibbonHttpConnector conn = connector(2, -1);
		// Two calls before any release hand out two distinct connections and fill the pool to
		// maxSize 2.
		assertNotSame(conn.getIdleConnect(), conn.getIdleConnect());
		try {
			conn.getIdleConnect();
			fail();
		} catch (GatewayConnectException e) {
			// The failed request adds nothing to the pool.
			assertEquals(2, conn.getPoolList().size());
		}
	}

	@Test(timeout = 20000)
	public void poolWaitsForAReleaseNoLongerThanWaitIdleTimeOut() throws Exception {
		// One connection, taken below, so both waiter threads block in getIdleConnect.
		final EurekaRibbonHttpConnector conn = connector(1, 1000);
		IConnect taken = conn.getIdleConnect();
		final AtomicInteger got = new AtomicInteger();
		// Counters are atomic because the waiter threads update them.
		final AtomicInteger timedOut = new AtomicInteger();
		Thread[] waiters = new Thread[2];
		for (int i = 0; i < waiters.length; i++) {
			waiters[i] = new Thread(() -> {
				try {
					conn.getIdleConnect();
					got.incrementAndGet();
				} catch (Exception e) {
					timedOut.incrementAndGet();
				}
			});
			waiters[i].start();
		}
		// Gives both waiters time to start waiting before the release.
		Thread.sleep(100);
		conn.releaseConnect(taken);
		for (Thread waiter : waiters) {
			// Bounded joins, so a waiter that never returns still lets the asserts run and fail.
			waiter.join(5000);
		}
		// one gets the released connection, the other gives up after 1000 ms
		assertEquals(1, got.get());
		assertEquals(1, timedOut.get());
		// The second connector class keeps the same rule: one connection out, and a 200 ms wait
		// that ends in GatewayConnectException.
		EurekaRibbonHttpConnector2 conn2 = new EurekaRibbonHttpConnector2();
		conn2.setVipAddr("ifp-web");
		conn2.setMaxSize(1);
		conn2.setWaitIdleTimeOut(200);
		conn2.getIdleConnect();
		try {
			conn2.getIdleConnect();
			fail();
		} catch (GatewayConnectException e) {
			// nothing released within 200 ms
		}
	}

	@Test
	public void unknownVipFailsWithoutAServer() throws Exception {
		EurekaRibbonHttpConnector conn1 = connector(-1, 0);
		conn1.setVipAddr("nowhere");
		EurekaRibbonHttpConnector2 conn2 = new EurekaRibbonHttpConnector2();
		conn2.setVipAddr("nowhere");
		// Both classes share sendAndReceive from AbstractHttpConnector; the empty URL makes
		// java.net.URL throw MalformedURLException, since it has no protocol.
		for (AbstractHttpConnector conn : new AbstractHttpConnector[] { conn1, conn2 }) {
			try {
				conn.sendAndReceive("a=1");
				fail();
			} catch (MalformedURLException e) {
				// no instance: empty URL
			}
		}
	}
}
