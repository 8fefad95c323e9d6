/*
 * Forwards a copy of each log event that a logback encoder encodes to the log sink, while
 * returning the encoded bytes to logback unchanged. encode checks the sink, appender and
 * ignore-list settings, then hands off to weaveAppender. weaveAppender decodes the bytes as UTF-8,
 * may truncate them, and adds exception details and level, thread and logger fields when ECS
 * parsing is on. It then sends a LineLog to LogTracer, and addTraceTag attaches ids from the
 * current TraceContext. Every setting is read from static fields in WeaveConf and ConfLogSink, so
 * a configuration reload takes effect on the next event.
 */
package co.elastic.logging.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.core.encoder.EncoderBase;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.logback.ecs1_5_0.WeaveConf;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogTracer;
import valvadex.util.HashUtil;

@Weaving
public abstract class EcsEncoder extends EncoderBase<ILoggingEvent> {
	/**
	 * Appender name used for the ignore-set lookup and for the appender tag; while it is null or
	 * empty, encode forwards nothing.
	 */
	protected String weaveAppenderName;
	
	@Override
	public byte[] encode(ILoggingEvent event) {
		// The original encoding is taken first, so logback always gets its own bytes back,
		// whatever the forwarding below does.
		byte[] out = (byte[])OriginMethod.call();
		try {
			if (ConfLogSink.logsink_enabled) {
				if (WeaveConf.trace_logback_appender_enabled) {
					// When no ignore list is configured, the hash lookup is skipped; otherwise the
					// appender is forwarded only if its name's hash is not in the set.
					if (!WeaveConf._empty_ignore_logback_appender_set) {
						if (!WeaveConf.ignore_logback_appender_set.contains(HashUtil.hash(weaveAppenderName)) &&
								weaveAppenderName != null &&
								weaveAppenderName.length() > 0) {
							weaveAppender(out, event, weaveAppenderName);
						}
					} else {
						if (weaveAppenderName != null && weaveAppenderName.length() > 0) {
							weaveAppender(out, event, weaveAppenderName);
						}
					}
				}
			}
		} catch (Throwable t) {
			// Any failure is only printed, so forwarding problems never break the application's
			// logging.
			Logger.println("logback-ecs-1.5.0", t.getMessage());
		}
		return out;		
	}
	
	private void weaveAppender(byte[] out, ILoggingEvent event, String appenderName) {
		try {
			if (event == null)
				return;
			// Only concrete LoggingEvent instances are forwarded; other ILoggingEvent
			// implementations are dropped silently.
			if (!(event instanceof LoggingEvent))
				return;
			LoggingEvent loggingEvent = (LoggingEvent) event;
			LineLog lineLog = new LineLog();
			Map<String, String> tags = new HashMap<String, String>();
			Map<String, String> fields = new HashMap<String, String>();
			
			lineLog.time = loggingEvent.getTimeStamp();
			
			// ecs 내용들은 필요한 경우에만 넣는다.
			if (WeaveConf.trace_logback_ecs_parse_enabled) {
				if (loggingEvent.getLevel() != null)
					tags.put("level", loggingEvent.getLevel().levelStr);
				if (loggingEvent.getThreadName() != null)
					fields.put("threadName", loggingEvent.getThreadName());
			}
			if (loggingEvent.getLoggerName() != null) {
				String loggerName = loggingEvent.getLoggerName();
				if (!WeaveConf._empty_ignore_logback_logger_name_set) {
					// A logger on the ignore list ends processing before anything is built or
					// sent.
					if (WeaveConf.ignore_logback_logger_name_set.contains(HashUtil.hash(loggerName)))
						return;
				}
				if (WeaveConf.trace_logback_ecs_parse_enabled)
					fields.put("loggerName", loggerName);
			}
			
			StringBuilder sb = new StringBuilder();
			
			// The encoder's output is read back as UTF-8 text and becomes the body of the
			// forwarded line.
			String deserializedLog = new String(out, Charset.forName("UTF-8"));
			int orgContentLength = 0;
			if (loggingEvent != null && deserializedLog != null) {
				orgContentLength = deserializedLog.length();
				if (ConfLogSink.logsink_limit_content_enabled) {
					// The limit counts characters, not bytes: with a limit of 1000, a
					// 1500-character line keeps its first 1000 characters plus " ...(truncated)".
					if (orgContentLength > WeaveConf.trace_logback_limit_content_length)
						deserializedLog = deserializedLog.substring(0, WeaveConf.trace_logback_limit_content_length) + " ...(truncated)";
				}
			}

			if (deserializedLog != null && deserializedLog.length() > 0)
				sb.append(deserializedLog);
			
			// ecs 내용들은 필요한 경우에만 넣는다.
			if (WeaveConf.trace_logback_ecs_parse_enabled) {
				IThrowableProxy iThrowableProxy = loggingEvent.getThrowableProxy();
				if (iThrowableProxy != null) {
					tags.put("exception", iThrowableProxy.getClassName());
					sb.append(iThrowableProxy.getClassName()).append(": ").append(iThrowableProxy.getMessage()).append("\n");
					StackTraceElementProxy[] stackTraceElementProxies =  iThrowableProxy.getStackTraceElementProxyArray();
					
					// A depth of 0 sends only the exception header line; with depth 50 and a
					// 3-frame trace, the loop stops after 3 frames because of the Math.min.
					if (WeaveConf.trace_logback_stack_depth > 0) {
						final int len = Math.min(WeaveConf.trace_logback_stack_depth, stackTraceElementProxies.length);
						for (int i = 0; i < len; i++) {
							sb.append("\t").append(stackTraceElementProxies[i]);
							sb.append("\n");
						}
					}
				}
			}
			lineLog.content = sb.toString();
			
			lineLog.category = "AppLog";
			if (weaveAppenderName != null && weaveAppenderName.length() > 0)
				tags.put("appender", weaveAppenderName);
			lineLog.fields.putStringMapAll(fields);
			lineLog.tags.putStringMapAll(tags);
			// Trace ids come from the calling thread's local context; when there is none,
			// addTraceTag adds nothing.
			addTraceTag(lineLog, TraceContextManager.getLocalContext());
			LogTracer.send(lineLog);
		} catch (Throwable t) {
			Logger.println("logback-ecs-1.5.0", t.getMessage());
		}
	}
	
	/**
	 * txid, mtid and custid depend only on their own flags, while login and httphost also need
	 * logsink_trace_enabled. Zero ids and null or empty custid are skipped.
	 */
	private static void addTraceTag(LineLog lineLog, TraceContext ctx) {
		if (lineLog == null || ctx == null)
			return;
		if (ConfLogSink.logsink_trace_txid_enabled) {
			if (ctx.txid != 0) {
				lineLog.fields.put("@txid", ctx.txid);
			}
		}
		if (ConfLogSink.logsink_trace_mtid_enabled) {
			if (ctx.mtid != 0) {
				lineLog.fields.put("@mtid", ctx.mtid);
			}
		}
		if (ConfLogSink.logsink_trace_custid_enabled) {
			if (ctx.custid != null && ctx.custid.length() > 0) {
				lineLog.fields.put("@custid", ctx.custid);
			}
		}
		if (ConfLogSink.logsink_trace_enabled) {
			if (ConfLogSink.logsink_trace_login_enabled) {
				if (ctx.login != null) {
					lineLog.fields.put("@login", ctx.login);
				}
			}
			if (ConfLogSink.logsink_trace_httphost_enabled) {
				if (ctx.http_host != null) {
					lineLog.tags.put("httphost", ctx.http_host);
				}
			}
		}
	}
}
