// Stands in for the valvadex agent: its own log, printed to standard error.
package valvadex.agent;

public class Logger {
	public static void println(String id, String message) {
		System.err.println("[" + id + "] " + message);
	}
}
