// Stands in for the valvadex agent: one line log for its log sink.
package valvadex.logsink;

public class LineLog {
	public long time;
	public String category;
	public String content;
	public LogMap tags = new LogMap();
	public LogMap fields = new LogMap();

	@Override
	public String toString() {
		return "LineLog " + category + " time=" + time + " tags=" + tags + " fields=" + fields
				+ " content=" + content.replace("\n", "\\n");
	}
}
