// Stands in for the valvadex agent: the trace context of the transaction on the current thread.
package valvadex.agent.trace;

public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static void setLocalContext(TraceContext ctx) {
		local.set(ctx);
	}
}
