/*
 * Creates a command of a caller-chosen BaseStrategyCommand subclass by reflection. It is grouped
 * under the Spring application name and uses the given command and thread pool keys.
 */
package com.tellelio.netflix.hystrix.command;

import com.tellelio.core.util.SpringContextsUtil;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixThreadPoolKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * 可以根据不同实例的需要，对后端RPC的命令进行<br>
 * 包装，通过不同的参数需要<br>
 */
@Deprecated // 用BaseStrategyCommand的Builder代替
public class CommandHandler<C extends BaseStrategyCommand<?>> {

	/**
	 * 以应用名为分组，通过反射创建指定类型的命令
	 */
	public static BaseStrategyCommand<?> getCommand(String cmdKey, String tpKey,
			String fallbackStr,
			Class<? extends BaseStrategyCommand<?>> cmdClss)
			throws NoSuchMethodException, SecurityException,
			InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		// The Spring application context must already be available here, because its application
		// name becomes the group key.
		HystrixCommand.Setter cmdProp = HystrixCommand.Setter
				.withGroupKey(HystrixCommandGroupKey.Factory
						.asKey(SpringContextsUtil.getApplicationContext()
								.getApplicationName()));
		cmdProp.andCommandKey(HystrixCommandKey.Factory.asKey(cmdKey))
				.andThreadPoolKey(HystrixThreadPoolKey.Factory.asKey(tpKey));
		// getConstructor finds only a public constructor taking (HystrixCommand.Setter, String);
		// if there is none, NoSuchMethodException reaches the caller.
		Constructor<? extends BaseStrategyCommand<?>> constructor = cmdClss
				.getConstructor(HystrixCommand.Setter.class, String.class);
		// No strategy is set on the new command, so callers must call setStrategy before execute
		// or run fails.
		return constructor.newInstance(cmdProp, fallbackStr);
	}
}
