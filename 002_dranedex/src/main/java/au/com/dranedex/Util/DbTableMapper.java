/*
 * Builds, by reflection, an ordered map from upper-case column name to the class field that holds
 * that column.
 */
package au.com.dranedex.Util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

//Maps the columns of a table to the fields of a class, by name ignoring case, in table column order
public class DbTableMapper {
	public Map<String, DbTableMapperColumn> Columns = new LinkedHashMap<String, DbTableMapperColumn>();

	public DbTableMapper(Class<?> clazz, DbHandlerMetadata metadata) {
		List<DbHandlerField> fields = new ArrayList<DbHandlerField>(metadata.getColumns().values());
		// Sorted by DbHandlerField's own ordering, which the LinkedHashMap then keeps.
		Collections.sort(fields);
		for (DbHandlerField dbField : fields) {
			// Searches the class, then each superclass up to Object; the first match wins, so a
			// subclass field hides an inherited one. A column with no matching field is left out.
			for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
				Field field = findField(c, dbField.getFieldName());
				if (field != null) {
					// Lets private fields be read and set later through this Field.
					field.setAccessible(true);
					DbTableMapperColumn column = new DbTableMapperColumn();
					column.objectProperty = field;
					column.ColumnName = dbField.getFieldName();
					column.Definition = dbField;
					Columns.put(dbField.getFieldName().toUpperCase(), column);
					break;
				}
			}
		}
	}

	private static Field findField(Class<?> clazz, String name) {
		for (Field field : clazz.getDeclaredFields()) {
			// Static fields are skipped, so only instance fields can map to a column.
			if (!Modifier.isStatic(field.getModifiers()) && field.getName().equalsIgnoreCase(name)) return field;
		}
		return null;
	}
}
