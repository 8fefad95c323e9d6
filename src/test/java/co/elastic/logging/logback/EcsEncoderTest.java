/*
 * Tests the woven ECS encoder by encoding one event per send, checking its bytes against the
 * original Elastic encoder and capturing the line log it prints to standard output. setUp builds
 * an encoder under a ConsoleAppender named CONSOLE, turns the log sink on and redirects System.out
 * into a buffer. Each test then changes system properties through conf or ConfLogSink fields
 * through logsink. tearDown undoes all of it: it restores stdout and the properties, reruns the
 * observers so settings read from them revert, restores the saved fields and clears the thread's
 * trace context.
 */
package co.elastic.logging.logback;

import static org.junit.Assert.assertEquals;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.ConsoleAppender;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;
import valvadex.logback.ecs1_5_0.WeaveConf;

public class EcsEncoderTest {
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	/**
	 * Cloned before any test changes a property, so tearDown can put back the whole set.
	 */
	private final Properties properties = (Properties) System.getProperties().clone();
	/**
	 * Value a ConfLogSink field had before the test, stored only on its first change so that later
	 * changes in the same test still restore that value.
	 */
	private final Map<Field, Object> saved = new HashMap<Field, Object>();
	private final LoggerContext context = new LoggerContext();
	private LoggingEvent event = new LoggingEvent("", context.getLogger("test"), Level.INFO, "hello", null, null);
	private WovenEcsEncoder encoder;
	private String json;

	@Before
	public void setUp() throws Exception {
		encoder("CONSOLE");
		logsink("logsink_enabled", true);
		// Autoflush makes each printed line reach the buffer before send reads it.
		System.setOut(new PrintStream(sent, true));
	}

	@After
	public void tearDown() throws Exception {
		System.setOut(stdout);
		System.setProperties(properties);
		// Runs after the properties are restored so that settings read by the observers go back to
		// their defaults.
		ConfObserver.run();
		for (Map.Entry<Field, Object> e : saved.entrySet())
			e.getKey().set(null, e.getValue());
		// Keeps a context set in one test from leaking into the next test on this thread.
		TraceContextManager.setLocalContext(null);
	}

	/**
	 * setParent records the appender's name on the encoder, and the context must be set before
	 * start, which also starts the wrapped Elastic encoder.
	 */
	private void encoder(String appenderName) throws Exception {
		encoder = new WovenEcsEncoder();
		ConsoleAppender<?> appender = new ConsoleAppender<Object>();
		appender.setName(appenderName);
		encoder.setParent(appender);
		encoder.setContext(context);
		encoder.start();
	}

	private void logsink(String name, Object value) throws Exception {
		// getField finds only public fields and throws if the name does not exist.
		Field field = ConfLogSink.class.getField(name);
		if (!saved.containsKey(field))
			saved.put(field, field.get(null));
		field.set(null, value);
	}

	private void conf(String key, String value) {
		System.setProperty(key, value);
		ConfObserver.run();
	}

	/**
	 * Returns what was printed for one encode, or an empty string when nothing was sent.
	 */
	private String send() throws Exception {
		sent.reset();
		json = new String(encoder.encode(event), "UTF-8");
		// The woven encode must return exactly the bytes of the original encoder, run here through
		// the callable it registered on this thread.
		assertEquals(new String((byte[]) OriginMethod.call(), "UTF-8"), json);
		return sent.toString("UTF-8");
	}

	private void assertSent(String tags, String fields, String tail) throws Exception {
		String out = send();
		assertEquals(line(tags, fields, json + tail), out);
	}

	/**
	 * Mirrors LineLog.toString plus the println newline; tags and fields print as sorted maps, so
	 * an added tag such as level=ERROR follows appender=CONSOLE.
	 */
	private String line(String tags, String fields, String content) {
		return "LineLog AppLog time=" + event.getTimeStamp() + " tags={appender=CONSOLE" + tags + "} fields={" + fields
				+ "} content=" + content.replace("\n", "\\n") + "\n";
	}

	@Test
	public void sendsElasticJsonAsLineLog() throws Exception {
		assertSent("", "", "");
	}

	@Test
	public void parsesEcsFieldsWhenEnabled() throws Exception {
		Exception boom = new IllegalStateException("boom");
		event = new LoggingEvent("", context.getLogger("test"), Level.ERROR, "failed", boom, null);
		// Before parsing is enabled, an error event still gives only the appender tag and the raw
		// JSON.
		assertSent("", "", "");
		conf("trace_logback_ecs_parse_enabled", "true");
		// With depth 2 the content becomes the exception and just its first two frames, while the
		// exception class and level go into tags and the logger and thread names into fields.
		conf("trace_logback_stack_depth", "2");
		StackTraceElement[] stack = boom.getStackTrace();
		assertSent(", exception=java.lang.IllegalStateException, level=ERROR",
				"loggerName=test, threadName=" + Thread.currentThread().getName(),
				"java.lang.IllegalStateException: boom\n\tat " + stack[0] + "\n\tat " + stack[1] + "\n");
	}

	@Test
	public void sendsNothingWhenDisabledOrIgnored() throws Exception {
		logsink("logsink_enabled", false);
		assertEquals("", send());
		logsink("logsink_enabled", true);
		// Each step shows one way to send nothing: the log sink off, the appender switch off, the
		// appender named in the ignore set, the logger named in its ignore set.
		conf("trace_logback_appender_enabled", "false");
		assertEquals("", send());
		conf("trace_logback_appender_enabled", "true");
		// Entries are trimmed, so " CONSOLE " still matches the appender.
		conf("ignore_logback_appender_set", " OTHER , CONSOLE ");
		assertEquals("", send());
		conf("ignore_logback_appender_set", "OTHER");
		conf("ignore_logback_logger_name_set", "other,test");
		assertEquals("", send());
		// With both ignore sets cleared, an encoder whose appender name is empty still sends
		// nothing.
		encoder("");
		conf("ignore_logback_logger_name_set", "");
		assertEquals("", send());
	}

	@Test
	public void truncatesContentOverLimit() throws Exception {
		conf("trace_logback_limit_content_length", "20");
		String out = send();
		// With a limit of 20, content is the first 20 characters of the JSON followed by "
		// ...(truncated)".
		assertEquals(line("", "", json.substring(0, 20) + " ...(truncated)"), out);
		logsink("logsink_limit_content_enabled", false);
		// Turning the limit switch off sends the full JSON despite the length of 20.
		assertSent("", "", "");
	}

	@Test
	public void addsTraceContextOfThread() throws Exception {
		TraceContext ctx = new TraceContext();
		// Zero ids, an empty custid and a null login and host add no tags or fields.
		ctx.custid = "";
		TraceContextManager.setLocalContext(ctx);
		assertSent("", "", "");
		ctx.txid = 1;
		ctx.mtid = 2;
		ctx.custid = "cust";
		ctx.login = "user";
		ctx.http_host = "host";
		// Ids and user go into fields with an @ prefix, and the host becomes the httphost tag.
		assertSent(", httphost=host", "@custid=cust, @login=user, @mtid=2, @txid=1", "");
		logsink("logsink_trace_enabled", false);
		// The trace switch off drops login and host but still sends txid, mtid and custid.
		assertSent("", "@custid=cust, @mtid=2, @txid=1", "");
		logsink("logsink_trace_enabled", true);
		for (String flag : new String[] { "txid", "mtid", "custid", "login", "httphost" })
			logsink("logsink_trace_" + flag + "_enabled", false);
		assertSent("", "", "");
	}

	@Test
	public void reloadsWeaveConf() {
		// Default depth is 50, and a negative value such as -3 is read as 0.
		assertEquals(50, WeaveConf.trace_logback_stack_depth);
		conf("trace_logback_stack_depth", "-3");
		assertEquals(0, WeaveConf.trace_logback_stack_depth);
	}
}
