/*
 * Runs the Hystrix-wrapped and replacement flow actions against the started web app, then the code
 * under them. Whole logics run by FlowService bean through run, or over HTTP through get; single
 * actions run through exec on a fresh BlogicContext with a hand-built config map. The later tests
 * cover the cause chain of a remote flow's error, a forced-open circuit, and CommandHandler with
 * JDBCCommand. Hystrix properties go into the global ConfigurationManager by command key, and an
 * action's key follows the logic code, so each test uses its own logic codes. Answers come back as
 * strings, so counts are compared as text.
 */
package com.tellelio.netflix.hystrix;

import static com.tellelio.TestWebApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tellelio.TestWebApp;
import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.exception.JdbcException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.flow.logic.BusinessLogic;
import com.tellelio.core.flow.service.FlowService;
import com.tellelio.core.log.LogHandle;
import com.tellelio.core.monitor.MonitorManager;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.netflix.hystrix.action.HystrixDubboFlowAction;
import com.tellelio.netflix.hystrix.action.HystrixProcedureExecuteAction;
import com.tellelio.netflix.hystrix.action.HystrixSJTQueryAction;
import com.tellelio.netflix.hystrix.action.replace.DubboFlowAction;
import com.tellelio.netflix.hystrix.action.replace.ProcedureExecuteAction;
import com.tellelio.netflix.hystrix.command.BaseStrategyCommand;
import com.tellelio.netflix.hystrix.command.CommandHandler;
import com.tellelio.netflix.hystrix.command.JDBCCommand;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.StaticApplicationContext;

import com.netflix.config.ConfigurationManager;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;

/**
 * Each action class through the example logics of the web app, then the branches they rest on.
 */
public class FlowActionsTest {

	/** runs one action on its own context with the given config (name, value, ...) */
	private static BlogicContext exec(AbstractAction action, String logicCode, String... conf)
			throws Exception {
		// The web app must run so that beans such as dataSource exist for the action.
		TestWebApp.start();
		BlogicContext context = new BlogicContext();
		context.setLogicCode(logicCode);
		// Preset inputs: logonId for actions that read it, and an empty orders list that a
		// list-filling action writes into.
		context.getDataMap().put("logonId", "alice");
		context.getDataMap().put("orders", new DataList());
		DataMap confMap = new DataMap();
		// Config comes in name, value pairs; an odd count would throw
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < conf.length; i += 2) {
			confMap.put(conf[i], conf[i + 1]);
		}
		action.execute(context, confMap);
		// Returned so the caller can read the data map the action wrote.
		return context;
	}

	@Test
	public void queryActionBindsEachSqlVariable() throws Exception {
		assertEquals("1", run("loginAction", "logonId", "demo_user", "logonPassword", "demo_pass")
				.get("logonOk"));
		// A password equal to the logon id does not match, so logonOk is "0".
		assertEquals("0", run("loginAction", "logonId", "demo_user", "logonPassword", "demo_user")
				.get("logonOk"));
		assertEquals("Demo User", run("userByCity", "city", "Shanghai").get("userName"));
		// No user in the city: retCode "0".
		assertEquals("0", run("userByCity", "city", "Nowhere").get("retCode"));
	}

	@Test
	public void queryActionFallbackFillsOutputsFromTheSplitString() throws Exception {
		// Beijing has two users, so the single-row query fails and its fallback fills userName and
		// balance.
		Map<String, Object> twoRows = run("userByCity", "city", "Beijing");
		assertEquals("none", twoRows.get("userName"));
		assertEquals("0", twoRows.get("balance"));
		// No such table, so the command fails and the fallback string is used.
		DataMap data = exec(new HystrixSJTQueryAction(), "badSql", "dataSource", "dataSource",
				"querySql", "select nothing from nowhere", "outputFields", "x,y,z",
				"hystrixCmdFallback", "a||").getDataMap();
		// "a||" splits into "a", "" and "", one part for each of x, y and z in order.
		assertEquals("a", data.get("x"));
		assertEquals("", data.get("y"));
		assertEquals("", data.get("z"));
	}

	@Test
	public void queryOneActionAllowsOneRowOnly() throws Exception {
		assertEquals("Demo User", run("userByCityOne", "city", "Shanghai").get("userName"));
		// two rows: the query's own error, not a circuit error
		Map<String, Object> twoRows = TestWebApp.get("userByCityOne.do?city=Beijing");
		assertEquals("SYS001", twoRows.get("errorCode"));
		assertTrue((String) twoRows.get("errorMsg"), ((String) twoRows.get("errorMsg"))
				.contains("more than 1 rows"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void queryMultActionFillsTheList() throws Exception {
		List<Map<String, String>> orders = (List<Map<String, String>>) TestWebApp.get(
				"orderList.do?logonId=alice").get("orders");
		// Alice has two orders; the second row is the pen.
		assertEquals(2, orders.size());
		assertEquals("pen", orders.get(1).get("item"));
		// Bob's retCode matches the order count of 1 that the userInfo procedure gives him.
		assertEquals("1", run("orderList", "logonId", "bob").get("retCode"));
	}

	@Test
	public void executeOneActionAnswersTheRowCount() throws Exception {
		// Two Beijing users and one Shanghai user, as in the query tests; repeated runs change
		// balances but not these counts.
		assertEquals("2", run("deposit", "city", "Beijing", "amount", "5").get("retCode"));
		assertEquals("1", run("deposit", "city", "Shanghai", "amount", "5").get("retCode"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void procedureActionsByOutType() throws Exception {
		// Out parameters land as named fields of the answer.
		Map<String, Object> outParams = run("userInfo", "logonId", "bob");
		assertEquals("Bob", outParams.get("userName"));
		assertEquals("1", outParams.get("orderCount"));
		// The orders list comes from a result set of the procedure.
		List<Map<String, String>> orders = (List<Map<String, String>>) run("userOrders",
				"logonId", "alice").get("orders");
		assertEquals("book", orders.get(0).get("item"));
		assertEquals(2, orders.size());
		// outType 0: nothing read back, whatever outFields says
		DataMap data = exec(new ProcedureExecuteAction(), "outType0", "dataSource", "dataSource",
				"procedureName", "p_user_orders", "inFields", "logonId", "outType", "0",
				"outFields", "orders(orderId,item)").getDataMap();
		// Still the empty list that exec put in.
		assertEquals(0, ((DataList) data.get("orders")).size());
	}

	@Test
	public void failureShowsItsCauseOpenCircuitSys005() throws Exception {
		try {
			// With no procedureName in the config, the action fails inside JDBC, and the cause is
			// kept on the ActionException.
			exec(new HystrixProcedureExecuteAction(), "noProcedure", "dataSource", "dataSource");
			fail();
		} catch (ActionException e) {
			assertEquals("SYS001", e.getCode());
			assertTrue(e.getCause() instanceof JdbcException);
		}
		// Forces the circuit for the command key of the openCircuit logic code only.
		ConfigurationManager.getConfigInstance().setProperty(
				"hystrix.command.openCircuit.circuitBreaker.forceOpen", "true");
		try {
			exec(new HystrixProcedureExecuteAction(), "openCircuit", "dataSource", "dataSource");
			fail();
		} catch (ActionException e) {
			// The open circuit answers SYS005 instead of the JDBC error.
			assertEquals("SYS005", e.getCode());
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void dubboActionsRunTheRemoteLogic() throws Exception {
		// The logics run remotely over Dubbo and return the same fields as the local ones.
		assertEquals("Bob", run("remoteUserInfo", "logonId", "bob").get("userName"));
		assertEquals(2, ((List<Map<String, String>>) TestWebApp.get(
				"remoteOrderList.do?logonId=alice").get("orders")).size());
	}

	@Test
	public void dubboActionsCutTheCauseChain() throws Exception {
		// A chain of three: mid wraps inner, and inner wraps a RuntimeException.
		final BaseException inner = new BaseException("E3", "inner", new RuntimeException());
		final BaseException mid = new BaseException("E2", "mid", inner);
		StaticApplicationContext ctx = new StaticApplicationContext();
		ctx.registerSingleton("monitorManager", MonitorManager.class);
		ctx.registerSingleton("logHandle", LogHandle.class);
		// logicId "fail" in the config below finds this bean by its name with "Flow" appended, the
		// same lookup run uses.
		ctx.getBeanFactory().registerSingleton("failFlow", new FlowService() {
			public BusinessLogic getBusinessLogic() {
				return new BusinessLogic();
			}

			public Map<String, Object> execute(Map<String, Object> params) throws BaseException {
				throw new ActionException(mid);
			}
		});
		ctx.refresh();
		ApplicationContext old = SpringContextsUtil.getApplicationContext();
		// Points the shared static context at this test context; the finally block puts the web
		// app's context back for the tests that follow.
		new SpringContextsUtil().setApplicationContext(ctx);
		try {
			for (AbstractAction action : new AbstractAction[] { new HystrixDubboFlowAction(),
					new DubboFlowAction() }) {
				// Reset on each pass, because the previous action removed this cause and the check
				// below needs it present.
				inner.setCause(new RuntimeException());
				BlogicContext context = new BlogicContext();
				// A logic code per action class, so each gets its own command key.
				context.setLogicCode("cut" + action.getClass().getSimpleName());
				// Each action runs with a monitor id created by the test's monitor manager.
				context.setMonitorId(((MonitorManager) ctx.getBean("monitorManager"))
						.createMonitor().getId());
				DataMap conf = new DataMap();
				conf.put("logicId", "fail");
				try {
					action.execute(context, conf);
					fail();
				} catch (ActionException e) {
					// the remote flow's own error reaches the caller
					assertSame(mid, e.getCause());
				}
				assertSame(inner, mid.getCause());
				// The action keeps the remote error and its direct cause, but drops the cause
				// beyond it.
				assertNull(inner.getCause());
			}
		} finally {
			new SpringContextsUtil().setApplicationContext(old);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Test
	public void commandHandlerAndJdbcCommandFallBack() throws Exception {
		// The web app supplies the application context whose name becomes the command group.
		TestWebApp.start();
		// Command key handlerCmd, thread pool key handlerTp and the fallback value passed on to
		// the strategy.
		BaseStrategyCommand<String> cmd = (BaseStrategyCommand<String>) CommandHandler
				.getCommand("handlerCmd", "handlerTp", "fallback", (Class) BaseStrategyCommand.class);
		cmd.setStrategy(new BaseStrategyCommand.BaseCommandStrategy<String>() {
			public String run() throws Exception {
				throw new Exception("down");
			}

			public String getFallback(String fallback) {
				return fallback;
			}
		});
		// run throws, so Hystrix calls getFallback, which hands back the stored value "fallback".
		assertEquals("fallback", cmd.execute());
		assertEquals(SpringContextsUtil.getApplicationContext().getApplicationName(), cmd
				.getCommandGroup().name());
		// A JDBCCommand with an empty string executes to Integer 0.
		assertEquals(Integer.valueOf(0), new JDBCCommand(HystrixCommand.Setter
				.withGroupKey(HystrixCommandGroupKey.Factory.asKey("jdbc")), "").execute());
	}
}
