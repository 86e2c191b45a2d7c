package com.tellelio.netflix.hystrix.filter;

import com.tellelio.core.log.Trace;
import com.tellelio.netflix.hystrix.command.BaseStrategyCommand;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.lang.BooleanUtils;

/**
 * Wraps the rest of the filter chain in a Hystrix command keyed by client IP, so each remote
 * address gets its own thread pool and circuit.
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
			public void doFilter(ServletRequest request, final ServletResponse response,
			final FilterChain chain) throws IOException, ServletException {
		if (!enabled) {
			chain.doFilter(request, response);
			return;
		}
		
		final String ip = request.getRemoteAddr();
		final ServletRequest req = request;
		final ServletResponse resp = response;
		final FilterChain cha = chain;
		BaseStrategyCommand.BaseCommandStrategy<Boolean> strategy = new BaseStrategyCommand.BaseCommandStrategy<Boolean>(){
			@Override
			public Boolean run() throws Exception {
				// The chain runs inside the Hystrix command, not directly in doFilter.
				cha.doFilter(req, resp);
				return false;
			}
			@Override
			public Boolean getFallback(String fallback) {
				Trace.logWarn("FILTER","Request is rejected by hystrix circuit because too frequency. IP:"+ip);
				// true marks a rejected request, while run returns false.
				return true;
			}
		};
		BaseStrategyCommand<Boolean> cmd = new BaseStrategyCommand.Builder<Boolean>()
							.withCmdKey(ip)
							.withThreadPoolKey(ip)
							.withStrategy(strategy)
							.build(); // fallbackstr可以用于调用者进行描述同样的服务、使用不同的降级方式
		// The Boolean result is not read. On fallback the chain is never invoked and only the
		// warning is logged.
		cmd.execute();
	}
	
	@Override
	public void destroy() {
		
	}

}
