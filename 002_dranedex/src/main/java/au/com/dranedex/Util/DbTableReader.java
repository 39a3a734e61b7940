package au.com.dranedex.Util;

import java.sql.ResultSet;

//Builds one object from the current row of a result set
public interface DbTableReader<T> {
	public T loadFromRset(ResultSet rset) throws Exception;
}
