/*
 * Hystrix command that returns an Integer, with run and fallback delegated to a
 * JDBCCommandStrategy set after construction. The fallback receives the string passed to the
 * constructor.
 */
package com.tellelio.netflix.hystrix.command;

import com.netflix.hystrix.HystrixCommand;

@Deprecated // 改用BaseStrategyCommand代替
public class JDBCCommand extends HystrixCommand<Integer> {
	protected JDBCCommandStrategy strategy;// JDBC操作执行器
	protected String fallbackStr; // 降级时返回的字符串，可以由调用者进行不同的解释
	
	public JDBCCommand(Setter setter, String fallbackStr) {
		super(setter);
		this.fallbackStr = fallbackStr;
	}
	
	@Override
	protected Integer run() throws Exception {
		if (null == strategy) {
			throw new Exception("JDBCCommand lost strategy!");
		}
		return strategy.run();
	}
	
	@Override
	protected Integer getFallback() {
		// Without a strategy, run throws and this branch makes execute return 0.
		if (null == strategy) {
			return 0;
		}
		return strategy.getFallback(fallbackStr);
	}
	
	public JDBCCommandStrategy getStrategy() {
		return strategy;
	}
	
	public void setStrategy(JDBCCommandStrategy strategy) {
		this.strategy = strategy;
	}
	
	/**
	 * JDBC操作的执行策略
	 */
	public static interface JDBCCommandStrategy {
		public Integer run();
		public Integer getFallback(String fallback);
	}
	
}
