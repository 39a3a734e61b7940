/*
 * Describes one table column by name, database type name, JDBC type code, length, scale, position
 * and primary-key flag. All but the key flag are fixed by the constructor; the flag is set
 * afterwards through setIsPrimaryKey. compareTo orders fields by column number, so sorting a list
 * of them restores table column order.
 */
package au.com.dranedex.Util;

public class DbHandlerField implements Comparable {

 private String itsFieldName;
 private String itsFieldType;
 private int itsFieldTypeId;
 private int itsDataLength;
 private int itsDataScale;
 private int itsColumnNumber;
 private boolean itsIsPrimaryKey;
 
public DbHandlerField (String fieldName, String fieldType, int fieldTypeId, int dataLength, int dataScale, int columnNumber) {
 
 itsFieldName = fieldName;
 itsFieldType = fieldType;
 itsFieldTypeId = fieldTypeId;
 itsDataLength = dataLength;
 itsDataScale = dataScale;
 itsColumnNumber = columnNumber;
}
  
public String getFieldName() {
	return itsFieldName;
}
public String getFieldType() {
	return itsFieldType;
}
public int getFieldTypeId() {
	return itsFieldTypeId;
}
public int getDataLength() {
	return itsDataLength;
}
public int getDataScale() {
	return itsDataScale;
}
public int getColumnNumber() {
	return itsColumnNumber;
}
public boolean getIsPrimaryKey() {
	return itsIsPrimaryKey;
}
public void setIsPrimaryKey(boolean isPrimaryKey) {
	itsIsPrimaryKey = isPrimaryKey;
}

@Override
public int compareTo(Object arg0) throws ClassCastException  {
	// Any other type, and also null, raises ClassCastException instead of returning a result.
	if (!(arg0 instanceof DbHandlerField)) {
		throw new ClassCastException("A DbHandlerField object expected.");
	}
	DbHandlerField f = (DbHandlerField)arg0;
	return new Integer(itsColumnNumber).compareTo(f.getColumnNumber());
}
}
