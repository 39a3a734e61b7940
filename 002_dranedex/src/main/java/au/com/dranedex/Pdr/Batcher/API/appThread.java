/*
 * Id and name pair serialised per handler by the threads listing endpoint.
 */
package au.com.dranedex.Pdr.Batcher.API;

class appThread
{
	public int Id;
	public String Name;
}
