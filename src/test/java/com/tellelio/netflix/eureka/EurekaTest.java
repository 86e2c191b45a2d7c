/*
 * Checks the web app's life in a Eureka registry, with each step leaning on the state the previous
 * one left. Step a starts Jetty and waits until the registry shows IFP-WEB as UP; b reads the
 * server the client picks; c runs the Hystrix IP filter, inside the app and on its own; d stops
 * Jetty and waits until the instance is gone; e registers again through a Spring context holding
 * the register listener and the second client utils, then cancels. registeredUp reads the registry
 * over its REST API rather than any client's cache.
 */
package com.tellelio.netflix.eureka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aldarex.ifp1.netflix.eureka.listener.EurekaRegisterListener;
import com.tellelio.TestWebApp;
import com.tellelio.gateway.connector.connect.HttpConnect;
import com.tellelio.gateway.ribbon.connector.EurekaRibbonHttpConnector2;
import com.tellelio.netflix.eureka.util.EurekaClientUtils;
import com.tellelio.netflix.eureka.util.EurekaClientUtils2;
import com.tellelio.netflix.hystrix.filter.HystrixIpFilter;
import com.tellelio.web.listener.eureka.EurekaCancelListener;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import javax.servlet.ServletException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.beans.factory.config.BeanExpressionContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.MapPropertySource;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.netflix.config.ConfigurationManager;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.hystrix.HystrixCommandMetrics;
import com.netflix.hystrix.HystrixThreadPoolMetrics;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

/**
 * Registration, server choice and deregistration against the Eureka server of
 * stubs/eureka-server, found through eureka.serviceUrl.default; the steps run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EurekaTest {
	/**
	 * The URL EurekaClientUtils2 builds for the instance: address, port and context path, with no
	 * trailing slash, unlike TestWebApp.ROOT.
	 */
	private static final String ROOT_URL = "http://127.0.0.1:8080/ifp-web";

	/** true when IFP-WEB is there and UP, false when it is there in another status, null when gone */
	private static Boolean registeredUp() throws Exception {
		HttpConnect conn = new HttpConnect();
		// The configured service URL must end with a slash, since apps/IFP-WEB is appended
		// directly.
		conn.setUrl(DynamicPropertyFactory.getInstance()
				.getStringProperty("eureka.serviceUrl.default", null).get() + "apps/IFP-WEB");
		conn.setMethod("GET");
		conn.setHeadMap(Collections.singletonMap("Accept", "application/json"));
		String app = (String) conn.sendAndReceive(null);
		// An instanceId in the JSON means the app still has an instance; only then does its status
		// decide true or false.
		return app.contains("\"instanceId\"") ? app.contains("\"status\":\"UP\"") : null;
	}

	@Test
	public void a_servletLoadedListenerRegisters() throws Exception {
		TestWebApp.start();
		// Boolean.TRUE.equals counts both a non-UP status and a gone app as not yet.
		TestWebApp.waitFor(() -> Boolean.TRUE.equals(registeredUp()));
	}

	@Test
	public void b_vipAndRuleChooseTheRegisteredInstance() throws Exception {
		TestWebApp.waitFor(() -> null != EurekaClientUtils.getServer("ifp-web&roundRobin"));
		// Same key as the wait above, so the rule has a server to choose.
		DiscoveryEnabledServer server = (DiscoveryEnabledServer) EurekaClientUtils
				.getServer("ifp-web&roundRobin");
		assertEquals(8080, server.getPort());
		// Eureka stores application names in upper case, while the vip is given in lower case.
		assertEquals("IFP-WEB", server.getInstanceInfo().getAppName());
	}

	@Test
	public void c_ipFilterWrapsRequestsWhenEnabledOnly() throws Exception {
		// The request reaches the web app from the local address, so the app's filter runs a
		// command keyed by 127.0.0.1.
		TestWebApp.get("userByCity.do?city=Shanghai");
		Set<String> keys = new HashSet<String>();
		for (HystrixCommandMetrics metrics : HystrixCommandMetrics.getInstances()) {
			keys.add(metrics.getCommandKey().name());
		}
		assertTrue(keys.toString(), keys.contains("127.0.0.1"));
		// no thread pool for each address
		for (HystrixThreadPoolMetrics pool : HystrixThreadPoolMetrics.getInstances()) {
			assertNotEquals("127.0.0.1", pool.getThreadPoolKey().name());
		}

		HystrixIpFilter filter = new HystrixIpFilter();
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("enabled", "false");
		filter.init(config);
		// A one-slot array so the chain lambda can record the thread it ran on.
		final Thread[] chainThread = new Thread[1];
		filter.doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(),
				(req, resp) -> chainThread[0] = Thread.currentThread());
		assertSame(Thread.currentThread(), chainThread[0]);
		// Padded with spaces, yet the steps below show the filter is active, so init accepts the
		// value around its blanks.
		config.addInitParameter("enabled", " true ");
		filter.init(config);
		// past the command's timeout, the chain still ends on this thread before doFilter returns
		ConfigurationManager.getConfigInstance().setProperty(
				"hystrix.command.127.0.0.2.execution.isolation.thread.timeoutInMilliseconds", "100");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Cleared so that only this doFilter call can satisfy the check below.
		chainThread[0] = null;
		filter.doFilter(request("127.0.0.2"), response, (req, resp) -> {
			// Parks 300 ms, three times the 100 ms timeout set for this address.
			LockSupport.parkNanos(300000000L);
			chainThread[0] = Thread.currentThread();
		});
		assertSame(Thread.currentThread(), chainThread[0]);
		// The timeout leaves the response untouched, at its default 200.
		assertEquals(200, response.getStatus());
		// the chain's error reaches the container
		ServletException down = new ServletException("down");
		try {
			filter.doFilter(request("127.0.0.1"), new MockHttpServletResponse(), (req, resp) -> {
				throw down;
			});
			fail();
		} catch (ServletException e) {
			// The same exception object, not one wrapped by Hystrix.
			assertSame(down, e);
		}
		// an open circuit answers 503 without running the chain
		ConfigurationManager.getConfigInstance().setProperty(
				"hystrix.command.127.0.0.3.circuitBreaker.forceOpen", "true");
		response = new MockHttpServletResponse();
		// If the chain ran, fail() would throw an AssertionError out of doFilter.
		filter.doFilter(request("127.0.0.3"), response, (req, resp) -> fail());
		assertEquals(503, response.getStatus());
	}

	/**
	 * The filter keys its commands by remote address, so each address used here gets its own
	 * timeout and circuit settings.
	 */
	private static MockHttpServletRequest request(String remoteAddr) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteAddr(remoteAddr);
		return request;
	}

	@Test
	public void d_contextLoaderEurekaListenerDeregisters() throws Exception {
		// Stopping the app destroys its context, and the listener named in this step then takes
		// the instance out of the registry.
		TestWebApp.stop();
		// null means the instance is gone, not merely down.
		TestWebApp.waitFor(() -> null == registeredUp());
		// application name only, no discovery client left: the connector starts one, finds
		// IFP-WEB gone and has no URL
		EurekaRibbonHttpConnector2 byApp = new EurekaRibbonHttpConnector2();
		byApp.setAppName("IFP-WEB");
		try {
			byApp.sendAndReceive("a=1");
			fail();
		} catch (MalformedURLException e) {
			// no instance: empty URL
		}
	}

	@Test
	public void e_registerListenerAndClientUtils2() throws Exception {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("eureka.enabled", "true");
		// Both values are strings, as property sources hold them.
		props.put("eureka.cacheRefreshInterval", "1000");
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
		// addFirst puts these values ahead of every other property source in the environment.
		ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", props));
		// The placeholder configurer resolves property placeholders in the two registered beans;
		// refresh creates them, and the listener registers IFP-WEB again even though Jetty is
		// stopped.
		ctx.register(PropertySourcesPlaceholderConfigurer.class, EurekaClientUtils2.class,
				EurekaRegisterListener.class);
		ctx.refresh();
		TestWebApp.waitFor(() -> Boolean.TRUE.equals(registeredUp()));
		// The client cache lags the registry, so the URL is polled as well.
		TestWebApp.waitFor(() -> ROOT_URL.equals(EurekaClientUtils2.getHttpUrl("ifp-web&random")));
		// An unknown vip yields an empty string, not null.
		assertEquals("", EurekaClientUtils2.getHttpUrl("nowhere&random"));
		// getUrlExpress returns an expression string that the bean factory's resolver turns into
		// the same URL.
		assertEquals(ROOT_URL, ctx.getBeanFactory().getBeanExpressionResolver().evaluate(
				EurekaClientUtils2.getUrlExpress("ifp-web&random"),
				new BeanExpressionContext(ctx.getBeanFactory(), null)));

		// A null event works here, so the listener does not read its argument.
		new EurekaCancelListener().contextDestroyed(null);
		TestWebApp.waitFor(() -> null == registeredUp());
		// no other client is left to register it again with its next heartbeat (5 s)
		Thread.sleep(6000);
		// Still gone after the 6 s wait.
		assertNull(registeredUp());
		ctx.close();
	}
}
