package com.tellelio;

import com.tellelio.core.flow.service.FlowService;
import com.tellelio.core.util.DataMapChangeUtil;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.gateway.connector.connect.HttpConnect;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Assert;

/**
 * The example web app (src/main/webapp) in embedded Jetty, as `mvn jetty:run` serves it.
 */
public class TestWebApp {
	public static final String ROOT = "http://localhost:8080/ifp-web/";
	private static Server server;

	public static synchronized void start() throws Exception {
		if (null == server) {
			server = new Server(8080);
			server.setStopAtShutdown(true);
			WebAppContext app = new WebAppContext("src/main/webapp", "/ifp-web");
			app.setParentLoaderPriority(true);
			server.setHandler(app);
			server.start();
		}
	}

	public static synchronized void stop() throws Exception {
		server.stop();
		server = null;
	}

	/** waits up to 30 s for done; a NullPointerException counts as not yet */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 60; i++) {
			try {
				if (done.call()) {
					return;
				}
			} catch (NullPointerException e) {
				// nothing found yet
			}
			Thread.sleep(500);
		}
		Assert.assertTrue("not within 30 s", done.call());
	}

	/** runs a logic through its FlowService bean; nameValues: name, value, ... */
	public static Map<String, Object> run(String logicId, String... nameValues) throws Exception {
		start();
		Map<String, Object> in = new HashMap<String, Object>();
		for (int i = 0; i < nameValues.length; i += 2) {
			in.put(nameValues[i], nameValues[i + 1]);
		}
		return ((FlowService) SpringContextsUtil.getRemoteBean(logicId + "Flow")).execute(in);
	}

	/** GET of ROOT + path, the answer decoded */
	public static Map<String, Object> get(String path) throws Exception {
		start();
		HttpConnect conn = new HttpConnect();
		conn.setUrl(ROOT + path);
		conn.setMethod("GET");
		return DataMapChangeUtil.fromForm((String) conn.sendAndReceive(null));
	}
}
