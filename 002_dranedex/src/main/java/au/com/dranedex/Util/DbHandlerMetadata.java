/*
 * Holds a table's column map and primary key list exactly as given.
 */
package au.com.dranedex.Util;

import java.util.List;
import java.util.Map;

//Columns (upper-case name -> field) and primary key of a table
public class DbHandlerMetadata {
	private Map<String, DbHandlerField> itsColumns;
	private List<String> itsPkList;

	public DbHandlerMetadata(Map<String, DbHandlerField> columns, List<String> pkList) {
		itsColumns = columns;
		itsPkList = pkList;
		// Primary key names are upper-cased to find their column, so the column map must use
		// upper-case keys; a key without a matching column is skipped.
		for (String pKey : pkList) {
			DbHandlerField field = columns.get(pKey.toUpperCase());
			if (field != null) field.setIsPrimaryKey(true);
		}
	}

	public Map<String, DbHandlerField> getColumns() {
		return itsColumns;
	}

	public List<String> getPkList() {
		return itsPkList;
	}
}
