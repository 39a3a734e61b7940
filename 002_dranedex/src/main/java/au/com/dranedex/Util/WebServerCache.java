/*
 * Returns file bytes for the document handler and keeps a copy per path while caching is enabled.
 * getContent reuses an entry only while its stored timestamp is not older than the file's
 * last-modified time; otherwise it rereads through readFile. readFile expands include directives
 * in .html files when SSI is enabled and reads raw bytes in every other case. Both flags come from
 * the WebServer singleton's config, so init must have run first.
 */
package au.com.dranedex.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServerCache {	
	private static Logger logger = LoggerFactory.getLogger(WebServerCache.class);
	
	/**
	 * Keyed by File.getPath(); a concurrent map because the server's executor can call getContent
	 * from several threads at once.
	 */
	private Map<String, WebServerCacheObject> content = new ConcurrentHashMap<String, WebServerCacheObject>();
	
	private static class SingletonHolder { 
		private static WebServerCache instance = new WebServerCache();
	}
	
	public static WebServerCache getInstance() {
		return SingletonHolder.instance;
	}
	
	private WebServerCache() {}
	
	private String readHTMLwithSSI(File file) throws ApplicationException {
		final StringBuilder content = new StringBuilder();
		
		try {
			List<String> lines = Files.readAllLines(file.toPath());
			int lineno = 0;
			for (String line : lines ) {
				lineno++;
				
				boolean addLine = true;
				String l = line.trim();
				
				// Only a line whose trimmed text is a whole comment is treated as a directive.
				// Example: <!-- #include pathtype=header.html --> gives parts [pathtype,
				// header.html] and inlines header.html from the including file's folder in place
				// of that line, itself expanded recursively.
				if (l.startsWith("<!--") && l.endsWith("-->")) {
					//Yes, we have a directive comment line
					l = l.substring(4, l.length()-3).trim();
					
					String lower_l = l.toLowerCase();
					if (lower_l.startsWith("#include")) {
						String directive = l.substring(8).trim();
						lower_l = lower_l.substring(8).trim();
						
						if (lower_l.startsWith("pathtype")) {
							String[] parts = directive.split("=");
							if (parts != null) {
								if (parts.length==2) {
									File f = new File(file.getParentFile(), parts[1].trim());
									if (f.isFile()) {
										addLine=false;
										
										Util_Logger.info(logger, "Including content from " + f.getPath());
										content.append(readHTMLwithSSI(f));
									}else {
										Util_Logger.error(logger, "Error detected in SSI directive in HTML file " + file.getName() + " on line " + lineno + ", file " + parts[1].trim() + " not found");
									}
								}else {
									Util_Logger.error(logger, "Error detected in SSI directive in HTML file " + file.getName() + " on line " + lineno);
								}
							}
						}
					}
				}
				
				if (addLine) {
					// Kept lines are rejoined with CRLF, whatever line endings the file had.
					content.append(line);
					content.append("\r\n");
				}
			}
		}catch(Exception ee) {
			// A read error is logged and whatever was built so far is returned.
			Util_Logger.error(logger, "Error reading HTML file with SSI: " + ee.getMessage(), ee);
		}
		
		return content.toString();
	}
	
	private byte[] readFile(File file) throws IOException {
		byte[] content = null;
		
		if (file.getName().toLowerCase().endsWith(".html") && WebServer.getInstance().getConfig().EnableSSI) {
			try {
				String htmlContent = readHTMLwithSSI(file);
				// A blank expansion falls through to reading the raw bytes below.
				if (Util.isBlank(htmlContent)==false) {
					content = htmlContent.getBytes();
				}
			}catch(Exception ee) {
				Util_Logger.warning(logger, "Error parsing HTML file: " + ee.getMessage() + ", treating as plain HTML");
			}
		}
		
		//Fall back case for when the file is not HTML, or it can't be parsed.  Read the raw bytes
		if (content==null) {
			content = Files.readAllBytes(file.toPath()); 
		}
		
		return content;
	}
	
	public byte[] getContent(File file) throws IOException {
		//Does the file exist in the cache?
		byte[] result = null;
		WebServerCacheObject so = content.get(file.getPath());
		if (so != null) {
			//Yes, and it is the same timestamp?
			if (so.Timestamp >= file.lastModified()) {
				//Yes
				result = so.Data;				
			}
		}
		
		if (result==null) {
			//No, read it
			result = readFile(file);
			
			//Store it in the cache if enabled
			if (WebServer.getInstance().getConfig().EnableCache) {
				WebServerCacheObject wco = new WebServerCacheObject();
				wco.Filename = file.getPath();
				wco.Data = result;
				wco.Timestamp = file.lastModified();
				content.put(file.getPath(), wco);
			}
		}
		
		return result;
	}
}
