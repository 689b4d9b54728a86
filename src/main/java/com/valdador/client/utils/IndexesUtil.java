/*
 * Links a document class's archive indexes to values in a workflow activity context. It resolves
 * each context key to a process DataField and matches field names to index names, ignoring case. A
 * second helper looks up an index id by exact name.
 */
package com.valdador.client.utils;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;

import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class IndexesUtil {
	
	public static Map<Long, Object> generateIndexesFromProcess(
			DocumentClass docClass,
			Map<String, Object> activityContextMap,
			String sProcessId) {
		
		WorkflowProcess wp = null;
		
		org.enhydra.shark.xpdl.elements.Package p = XpdlPackageManager.getInstance()
				.getPackageByProcessId(sProcessId);
		String processDefId = SharkFunctions.getProcessDefId(sProcessId);
		wp = p.getWorkflowProcess(processDefId);
		
		Map<Long, Object> indexes = new HashMap<>();
		
		for (DocumentClassIndex index : docClass.getIndexes()) {
			
			// The first context key whose data field name matches the index wins. Indexes without
			// any match are absent from the map.
			for(String key : activityContextMap.keySet()){
				DataField df = wp.getDataField(key);
				if (df != null) {
					String sVarName = df.getName();
					if(index.getName().equalsIgnoreCase(sVarName))
					{
						indexes.put(index.getId(),
								activityContextMap.get(key));
						break;
					}
				}
			}
		}
				
		return indexes;
		
	}
	
	
	public static Long getDocClassIndexId(String indexName, DocumentClass docClass) {
		for(DocumentClassIndex index : docClass.getIndexes())
		{
			if(index.getName().equals(indexName))
			{
				return index.getId();
			}
		}
		// When no index name matches exactly (case-sensitive), a NullPointerException is thrown
		// instead of returning null.
		throw new NullPointerException("Nie ma takiego indeksu");
	}	

}
