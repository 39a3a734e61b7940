/*
 * Holds a CPU time and a unit string for callers; note that getCPUTimeValue returns the unit, not
 * the time.
 */
package au.com.dranedex.Util;

public class threadMonitorCPU
{

	private long _cpuTime;
	private String _cpuTimeUOM;
		
	public threadMonitorCPU(long CpuTime, String CpuTimeUOM)
	{
		this._cpuTime = CpuTime;
		this._cpuTimeUOM = CpuTimeUOM;
	}
	
	public long getCPUTime()
	{
		return _cpuTime;
	}
	
	public String getCPUTimeValue()
	{
		return _cpuTimeUOM;
	}

}
