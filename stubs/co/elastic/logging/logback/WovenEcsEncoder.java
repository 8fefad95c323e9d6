// Stands in for the valvadex agent's weaving: the plug-in's EcsEncoder around Elastic's EcsEncoder.
package co.elastic.logging.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.encoder.Encoder;

import java.io.DataInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.concurrent.Callable;

import valvadex.agent.api.weaving.OriginMethod;

public class WovenEcsEncoder extends EcsEncoder {
	private static Class<?> elasticClass;
	private final Encoder<ILoggingEvent> elastic;

	@SuppressWarnings("unchecked")
	public WovenEcsEncoder() throws Exception {
		elastic = (Encoder<ILoggingEvent>) elasticClass().newInstance();
	}

	private static synchronized Class<?> elasticClass() throws Exception {
		final ClassLoader parent = WovenEcsEncoder.class.getClassLoader();
		for (URL url : Collections.list(parent.getResources("co/elastic/logging/logback/EcsEncoder.class"))) {
			if (elasticClass == null && "jar".equals(url.getProtocol())) {
				URLConnection connection = url.openConnection();
				final byte[] b = new byte[connection.getContentLength()];
				DataInputStream in = new DataInputStream(connection.getInputStream());
				in.readFully(b);
				in.close();
				elasticClass = new ClassLoader(parent) {
					Class<?> define() {
						return defineClass(null, b, 0, b.length);
					}
				}.define();
			}
		}
		return elasticClass;
	}

	@Override
	public byte[] encode(final ILoggingEvent event) {
		OriginMethod.origin.set(new Callable<Object>() {
			public Object call() {
				return elastic.encode(event);
			}
		});
		return super.encode(event);
	}

	@Override
	public byte[] headerBytes() {
		return elastic.headerBytes();
	}

	@Override
	public byte[] footerBytes() {
		return elastic.footerBytes();
	}

	@Override
	public void start() {
		elastic.setContext(getContext());
		elastic.start();
		super.start();
	}

	public void setParent(Appender<?> appender) {
		weaveAppenderName = appender.getName();
	}
}
