// Stands in for the valvadex agent: calls the original method that the woven class registered for the current thread.
package valvadex.agent.api.weaving;

import java.util.concurrent.Callable;

public class OriginMethod {
	public static final ThreadLocal<Callable<Object>> origin = new ThreadLocal<Callable<Object>>();

	public static Object call() {
		try {
			return origin.get().call();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
