package com.tellelio.netflix.hystrix.filter;

import com.tellelio.core.log.Trace;
import com.tellelio.netflix.hystrix.command.BaseStrategyCommand;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixCommandProperties.ExecutionIsolationStrategy;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;

/**
 * Wraps the rest of the filter chain in a Hystrix command keyed by client IP, so each remote
 * address gets its own circuit and concurrency limit. The chain runs on the request's thread.
 */
public class HystrixIpFilter implements Filter {
	private boolean enabled = false;
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String enabledParam = filterConfig.getInitParameter("enabled");
		// Stays disabled unless the init parameter is present and reads as true after trimming.
		enabled = enabledParam != null && BooleanUtils.toBoolean(enabledParam.trim());
	}
	@Override
	public void doFilter(final ServletRequest request, final ServletResponse response,
			final FilterChain chain) throws IOException, ServletException {
		if (!enabled) {
			chain.doFilter(request, response);
			return;
		}
		
		final String ip = request.getRemoteAddr();
		BaseStrategyCommand.BaseCommandStrategy<Boolean> strategy = new BaseStrategyCommand.BaseCommandStrategy<Boolean>(){
			@Override
			public Boolean run() throws Exception {
				// The chain runs inside the Hystrix command, not directly in doFilter.
				chain.doFilter(request, response);
				return false;
			}
			@Override
			public Boolean getFallback(String fallback) {
				Trace.logWarn("FILTER","Request is rejected by hystrix circuit because too frequency. IP:"+ip);
				// true marks a rejected request, while run returns false.
				return true;
			}
		};
		// 信号量隔离、不设超时：链在请求线程中执行完才返回，不会在另一线程中使用已回收的请求与应答，
		// 也不会为每个IP建一个线程池
		BaseStrategyCommand<Boolean> cmd = new BaseStrategyCommand.Builder<Boolean>()
							.withCmdKey(ip)
							.withThreadPoolKey(HystrixIpFilter.class.getSimpleName())
							.withStrategy(strategy)
							.withCommandProperties(HystrixCommandProperties.Setter()
									.withExecutionIsolationStrategy(ExecutionIsolationStrategy.SEMAPHORE)
									.withExecutionTimeoutEnabled(false))
							.build(); // fallbackstr可以用于调用者进行描述同样的服务、使用不同的降级方式
		boolean rejected = cmd.execute();
		// 链抛出的异常交给容器，不能被降级吞掉
		Throwable e = cmd.getFailedExecutionException();
		if (e instanceof IOException) {
			throw (IOException) e;
		}
		if (e instanceof ServletException) {
			throw (ServletException) e;
		}
		if (null != e) {
			throw new ServletException(e);
		}
		// Any other fallback means the chain never ran (open circuit, too many requests from this
		// IP): the rejected request is answered 503, not an empty 200.
		if (rejected) {
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		}
	}
	
	@Override
	public void destroy() {
		
	}

}
