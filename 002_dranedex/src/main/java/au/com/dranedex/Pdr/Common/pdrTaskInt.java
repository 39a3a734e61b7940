/*
 * Declares what a schedulable task exposes: its file name, priority, and active and complete
 * state, plus flags a scheduler sets for allocation and priority bumping.
 */
package au.com.dranedex.Pdr.Common;

public interface pdrTaskInt {

  public String getFilename();
  public int getPriority();
  public boolean getIsActive();
  public boolean getIsComplete();

  public void setIsAllocated(boolean value);
  public void setIsPriorityBumping(boolean value);
  public void setIsPriorityBumped(boolean value);

}
