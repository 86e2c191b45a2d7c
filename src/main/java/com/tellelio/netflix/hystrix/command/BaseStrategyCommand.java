/*
 * Adapts Hystrix to a pluggable strategy: run and getFallback delegate to a BaseCommandStrategy,
 * and the fallback receives the string given at build time. Builder turns a command key and a
 * thread pool key into a Hystrix Setter, reusing the thread pool key as the group key, and then
 * installs the strategy. After execute returns a fallback value, throwRunException lets a caller
 * tell a failed run apart from a short-circuit, timeout or rejection.
 */
package com.tellelio.netflix.hystrix.command;

import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.log.Trace;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixThreadPoolKey;

/**
 * 基于执行策略的Hystrix命令<br>
 * 实际逻辑由BaseCommandStrategy执行，降级时调用其getFallback方法
 */
public class BaseStrategyCommand<R> extends HystrixCommand<R> {
	protected BaseCommandStrategy<R> strategy;// 实际命令
	protected String fallbackStr; // 降级时返回的字符串，可以由调用者进行不同的解释
	
	public BaseStrategyCommand(Setter setter, String fallbackStr) {
		super(setter);
		this.fallbackStr = fallbackStr;
	}
	
	/**
	 * 运行执行器
	 */
	@Override
	protected R run() throws Exception {
		// A command with no strategy fails on every run. Hystrix then calls getFallback, which
		// returns null.
		if (null == strategy) {
			throw new Exception("BaseCommand lost strategy!");
		}
		try {
			return strategy.run();
		} catch (Exception e) {
			// Logged and rethrown so that Hystrix still counts the failure toward the circuit and
			// keeps it for getFailedExecutionException.
			Trace.logError("ACTION", "hystrix throws exception when run", e);
			throw e;
		}
	}
	
	/**
	 * 降级时运行的执行器
	 */
	@Override
	protected R getFallback() {
		if (null == strategy) {
			return null;
		}
		return strategy.getFallback(fallbackStr);
	}
	
	/**
	 * 降级由run抛出的异常引起时，将该异常交给调用者：BaseException原样抛出，其它包装为ActionException<br>
	 * 熔断、超时、拒绝引起的降级时什么也不做
	 */
	public void throwRunException() throws BaseException {
		// Meaningful only after execute has finished; before that no execution exception has been
		// recorded.
		Throwable e = getFailedExecutionException();
		if (e instanceof BaseException) {
			throw (BaseException) e;
		}
		if (null != e) {
			throw new ActionException(e);
		}
	}
	
	/**
	 * 设置执行器
	 */
	public void setStrategy(BaseCommandStrategy<R> strategy) {
		this.strategy = strategy;
	}
	
	public static class Builder<T> {
		/**
		 * The empty-string defaults go to Hystrix unchanged; only an explicit null becomes
		 * "default" in build.
		 */
		private String cmdKey = "";
		private String tpKey = "";
		private String fallbackStr = "";
		private BaseCommandStrategy<T> strategy;
		/**
		 * Starts as an empty Setter, so any property not set keeps its Hystrix or configured
		 * default.
		 */
		private HystrixCommandProperties.Setter cmdProps = HystrixCommandProperties.Setter();
		
		
		public Builder<T> withCmdKey(String cmdKey) {
			this.cmdKey = cmdKey;
			return this;
		}
		public Builder<T> withThreadPoolKey(String tpKey) {
			this.tpKey = tpKey;
			return this;
		}
		public Builder<T> withFallbackStr(String fallbackStr) {
			this.fallbackStr = fallbackStr;
			return this;
		}
		public Builder<T> withStrategy(BaseCommandStrategy<T> strategy) {
			this.strategy = strategy;
			return this;
		}
		public Builder<T> withCommandProperties(HystrixCommandProperties.Setter cmdProps) {
			this.cmdProps = cmdProps;
			return this;
		}
		public BaseStrategyCommand<T> build() {
			if (null == cmdKey) {
				cmdKey = "default";
			}
			if (null == tpKey) {
				tpKey = "default";
			}
			
			// The group key reuses the thread pool key, so commands that share a pool also share a
			// group.
			Setter cmdProp = Setter.withGroupKey(HystrixCommandGroupKey.Factory
					.asKey(tpKey));
			cmdProp
					.andCommandKey(HystrixCommandKey.Factory.asKey(cmdKey))
					.andThreadPoolKey(HystrixThreadPoolKey.Factory.asKey(tpKey))
					.andCommandPropertiesDefaults(cmdProps);
			
			BaseStrategyCommand<T> returnCmd = new BaseStrategyCommand<T>(
					cmdProp, fallbackStr);
			// If the builder was given no strategy, this sets null, and the command's run always
			// fails.
			returnCmd.setStrategy(strategy);
			return returnCmd;
		}
	}
	
	/**
	 * 执行策略<br>
	 * 定义命令正常执行的逻辑与降级时的逻辑
	 */
	public static interface BaseCommandStrategy<R> {
		/**
		 * 命令正常执行的逻辑
		 */
		public R run() throws Exception;
		/**
		 * 降级时执行的逻辑，入参为构建命令时指定的降级字符串
		 */
		public R getFallback(String fallback);
	}
}
