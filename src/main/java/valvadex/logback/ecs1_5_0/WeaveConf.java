/*
 * Holds the plugin's settings as static fields that EcsEncoder reads on every event. It loads them
 * from Configure when the class is initialised and again each time ConfObserver runs the
 * registered callback. Appender and logger-name lists are comma-separated values stored as sets of
 * their hashes, with _empty_ flags that let callers skip lookups when a list is unset.
 */
package valvadex.logback.ecs1_5_0;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfLogSink;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.StringUtil;

public class WeaveConf {
	public static String weaving_plugin_title = "weaving@logback-ecs-1.5.0";
	public static int trace_logback_stack_depth = 50;
	public static int trace_logback_limit_content_length = 1000000;
	public static boolean trace_logback_console_enabled = true;
	public static boolean trace_logback_appender_enabled = true;
	public static IntSet trace_logback_appender_set = new IntSet();
	public static IntSet ignore_logback_appender_set = new IntSet();
	public static IntSet ignore_logback_logger_name_set = new IntSet();
	public static boolean _empty_ignore_logback_appender_set = false;
	public static boolean _empty_ignore_logback_logger_name_set = false;
	public static boolean _has_trace_logback_appender_set = false;
	public static boolean _empty_trace_logback_appender_set = false;
	public static boolean trace_logback_ecs_enabled = true;
	public static boolean trace_logback_ecs_parse_enabled = false;
	public static boolean trace_logback_ecs_console_enabled = false;
	
	static {
		config();
		
		// Registering under the plugin title makes later configuration changes re-run config, so
		// the static fields stay current.
		ConfObserver.add(weaving_plugin_title, new Runnable() {
			@Override
			public void run() {
				WeaveConf.config();
			}
		});
	}
		
	protected static void config() {
		Configure conf = Configure.getInstance();
		trace_logback_stack_depth = conf.getInt("trace_logback_stack_depth", 50);
		// Negative depths are clamped to 0, which the encoder treats as sending no stack frames.
		if (WeaveConf.trace_logback_stack_depth <= 0)
			WeaveConf.trace_logback_stack_depth = 0;
		trace_logback_console_enabled = conf.getBoolean("trace_logback_console_enabled", true);
		trace_logback_appender_enabled = conf.getBoolean("trace_logback_appender_enabled", true);
		// When no plugin-specific limit is set, the log sink's general content limit is used.
		trace_logback_limit_content_length = conf.getInt("trace_logback_limit_content_length", ConfLogSink.logsink_limit_content_length);
		
		trace_logback_ecs_enabled = conf.getBoolean("trace_logback_ecs_enabled", true);
		trace_logback_ecs_parse_enabled = conf.getBoolean("trace_logback_ecs_parse_enabled", false);
		trace_logback_ecs_console_enabled = conf.getBoolean("trace_logback_ecs_console_enabled", false);
		
		String ignoreSet = conf.getValue("ignore_logback_appender_set", "");
		// When the value is empty, the old set is kept but this flag makes readers ignore it.
		_empty_ignore_logback_appender_set = StringUtil.isEmpty(ignoreSet);
		if (!_empty_ignore_logback_appender_set) {
			ignore_logback_appender_set = toHashSet("ignore_logback_appender_set", conf, ",");
		}
		
		String traceSet = conf.getValue("trace_logback_appender_set", "");
		_empty_trace_logback_appender_set = StringUtil.isEmpty(traceSet);
		if (!_empty_trace_logback_appender_set) {
			trace_logback_appender_set = toHashSet("trace_logback_appender_set", conf, ",");
		}
		
		String ignoreLoggerSet = conf.getValue("ignore_logback_logger_name_set", "");
		_empty_ignore_logback_logger_name_set = StringUtil.isEmpty(ignoreLoggerSet);
		if (!_empty_ignore_logback_logger_name_set) {
			ignore_logback_logger_name_set = toHashSet("ignore_logback_logger_name_set", conf, ",");
		}
	}
	
	/**
	 * Reads the key's value again, splits it on delim, trims each token and hashes every non-empty
	 * one; for example, " a, ,b" yields the hashes of "a" and "b". A failing token is skipped
	 * without losing the others.
	 */
	private static IntSet toHashSet(String key, Configure conf, String delim) {
		IntSet set = new IntSet();
		String[] values = StringUtil.tokenizer(conf.getValue(key), delim);
		if (values != null) {
			for (String value : values) {
				try {
					value = StringUtil.trimToEmpty(value);
					if (value.length() > 0) {
						set.put(HashUtil.hash(value));
					}
				} catch (Exception e) {
				}
			}
		}
		return set;
	}
}
