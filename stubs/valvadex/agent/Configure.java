// Stands in for the valvadex agent: its configuration, read from Java system properties.
package valvadex.agent;

public class Configure {
	private static final Configure instance = new Configure();

	public static Configure getInstance() {
		return instance;
	}

	public String getValue(String key) {
		return System.getProperty(key);
	}

	public String getValue(String key, String def) {
		return System.getProperty(key, def);
	}

	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(getValue(key, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public boolean getBoolean(String key, boolean def) {
		return Boolean.parseBoolean(getValue(key, String.valueOf(def)).trim());
	}
}
