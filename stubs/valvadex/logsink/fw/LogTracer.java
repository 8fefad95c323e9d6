// Stands in for the valvadex agent: sends line logs, here to standard output.
package valvadex.logsink.fw;

import valvadex.logsink.LineLog;

public class LogTracer {
	public static void send(LineLog lineLog) {
		System.out.println(lineLog);
	}
}
