package au.com.dranedex.Pdr.Common;

/**
 * Unit of the JobSize of a performance record.
 */
public enum pdrPerformanceJobSizeUnits
{
    BYTES
}
