/*
 * Serves a JSON view of one batcher thread's configuration. The thread path value is parsed as an
 * int and matched against each managed handler's getId. The declared fields of that handler's
 * pdrBatcherHandlerConfig are then read reflectively into a ConfigSet of name/value items.
 */
package au.com.dranedex.Pdr.Batcher.API;

import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerConfig;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerInt;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerManager;
import au.com.dranedex.Util.JsonUtilities;
import au.com.dranedex.Util.WebContent;
import au.com.dranedex.Util.WebGET;
import au.com.dranedex.Util.WebPath;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@WebPath("/api/app/threads/${thread}/configuration")
public class WebAPIBatcherThreadConfiguration
{
	@WebGET
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getStatus(String thread) throws Exception {
		String json = null;
		// A non-numeric thread value throws NumberFormatException here, before any lookup.
		int threadId = Integer.parseInt(thread);
		pdrBatcherHandlerConfig config = null;
		for (pdrBatcherHandlerInt batcher : pdrBatcherHandlerManager.getInstance().getHandlers()) {
			if (batcher.getId() == threadId) {
				config = batcher.getConfig();
				break;
			}
		}

		// When no handler has the id, json stays null and null is returned.
		if (config != null) {
			ConfigSet finalConfig = new ConfigSet();
			Field fields[] = config.getClass().getDeclaredFields();
			if (fields != null) {
				for (Field field : fields) {
					// Lets field.get read the fields whatever their access; only fields declared
					// on the config's own class are seen, not inherited ones.
					field.setAccessible(true);
				
					int modifiers = field.getModifiers(); 
	
					// Transient fields such as Parent are skipped; a null field still yields an
					// item, with Value left unset.
					if (!Modifier.isTransient(modifiers)) {
						ConfigItem configItem = new ConfigItem();
						configItem.Name = field.getName();
						Object fieldValue = field.get(config);
						if (fieldValue != null) {
							configItem.Value = fieldValue.toString();
						}
						finalConfig.properties.add(configItem);
					}
				}
			}
			json = JsonUtilities.toJson(finalConfig);
		}
		return json;
	}
}
