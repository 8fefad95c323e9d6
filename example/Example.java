/*
 * Sets a trace context with a transaction id and HTTP host on this thread, then logs each argument
 * at info and one error with an exception through SLF4J.
 */
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class Example {
	public static void main(String[] args) {
		TraceContext ctx = new TraceContext();
		ctx.txid = 1234567890L;
		ctx.http_host = "localhost:8080";
		TraceContextManager.setLocalContext(ctx);

		Logger logger = LoggerFactory.getLogger(Example.class);
		for (String arg : args)
			logger.info(arg);
		logger.error("failed", new IllegalStateException("example"));
	}
}
