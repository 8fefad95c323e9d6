// Stands in for the valvadex agent: its log sink settings, read from Configure.
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfLogSink {
	private static final Configure conf = Configure.getInstance();
	public static boolean logsink_enabled = conf.getBoolean("logsink_enabled", false);
	public static boolean logsink_limit_content_enabled = conf.getBoolean("logsink_limit_content_enabled", true);
	public static int logsink_limit_content_length = conf.getInt("logsink_limit_content_length", 10000);
	public static boolean logsink_trace_enabled = conf.getBoolean("logsink_trace_enabled", true);
	public static boolean logsink_trace_txid_enabled = conf.getBoolean("logsink_trace_txid_enabled", true);
	public static boolean logsink_trace_mtid_enabled = conf.getBoolean("logsink_trace_mtid_enabled", true);
	public static boolean logsink_trace_custid_enabled = conf.getBoolean("logsink_trace_custid_enabled", true);
	public static boolean logsink_trace_login_enabled = conf.getBoolean("logsink_trace_login_enabled", true);
	public static boolean logsink_trace_httphost_enabled = conf.getBoolean("logsink_trace_httphost_enabled", true);
}
