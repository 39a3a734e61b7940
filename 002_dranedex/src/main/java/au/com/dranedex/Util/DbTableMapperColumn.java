package au.com.dranedex.Util;

import java.lang.reflect.Field;

//A table column and the object field it maps to
public class DbTableMapperColumn {
	public Field objectProperty;
	public String ColumnName;
	public DbHandlerField Definition;
}
