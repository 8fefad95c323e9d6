// Stands in for the valvadex agent's weaving: the plug-in's EcsEncoder around Elastic's EcsEncoder.
package co.elastic.logging.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.encoder.Encoder;

import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Enumeration;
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
		if (elasticClass == null) {
			String name = "co/elastic/logging/logback/EcsEncoder.class";
			Enumeration<URL> urls = WovenEcsEncoder.class.getClassLoader().getResources(name);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if (!"jar".equals(url.getProtocol()))
					continue;
				InputStream in = url.openStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;)
					bytes.write(buf, 0, n);
				in.close();
				final byte[] b = bytes.toByteArray();
				elasticClass = new ClassLoader(WovenEcsEncoder.class.getClassLoader()) {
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

	public byte[] headerBytes() {
		return elastic.headerBytes();
	}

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
