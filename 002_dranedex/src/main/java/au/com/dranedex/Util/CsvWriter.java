package au.com.dranedex.Util;

import java.io.PrintWriter;

//Writes comma separated records; a field holding a comma, a quote or a line break is quoted
public class CsvWriter {
	private PrintWriter itsOut;
	private boolean itsFirstField = true;

	public CsvWriter(PrintWriter out) {
		itsOut = out;
	}

	public void put(String field) {
		if (!itsFirstField) itsOut.print(',');
		itsFirstField = false;
		String value = Util.noNull(field);
		if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
			value = "\"" + value.replace("\"", "\"\"") + "\"";
		}
		itsOut.print(value);
	}

	public void nl() {
		itsOut.print(Util.EOL);
		itsFirstField = true;
	}

	public void flush() {
		itsOut.flush();
	}

	public void close() {
		itsOut.close();
	}
}
