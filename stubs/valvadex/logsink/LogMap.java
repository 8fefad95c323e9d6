// Stands in for the valvadex agent: the tags and fields of a line log.
package valvadex.logsink;

import java.util.Map;
import java.util.TreeMap;

public class LogMap extends TreeMap<String, Object> {
	public void putStringMapAll(Map<String, String> map) {
		putAll(map);
	}
}
