package au.com.dranedex.Pdr.Batcher.Transport;

/**
 * <p>
 * Title: pdrConnectionFactoryInt
 * </p>
 * <p>
 * Description: Provides the connections of one data source type (the value of batcher_&lt;id&gt;_mode)
 * </p>
 */
public interface pdrConnectionFactoryInt {

	String getName();

	boolean getIsReady();

	void resetPool();

	void clearDataState();

	pdrConnectionInt getConnection(String DataSourceId);

	/** Harmless with null */
	void freeConnection(pdrConnectionInt Connection);
}
