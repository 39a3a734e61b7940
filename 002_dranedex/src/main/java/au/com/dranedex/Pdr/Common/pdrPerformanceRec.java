/*
 * Holds one performance record, serialised by XStream under the element name performance, on top
 * of the fields it inherits from pdrMonitorRec. It carries the source file's identity (data
 * source, id, name and extension), the job's start and end dates, type, size with its units and
 * job count, and a content creation date and an interval end date. Every field is a plain value
 * read and written through getters and setters, with no checks.
 */
package au.com.dranedex.Pdr.Common;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

@XStreamAlias("performance")
public class pdrPerformanceRec extends pdrMonitorRec{
	
	private String DataSource;
	private String FileId;
  private String Filename;
  private String FileExtension;
  private Date StartDate;
  private Date EndDate;
  private String JobType;
  /**
   * Primitive, so it reads as 0 until it is set and has no unset state, unlike NoJobs.
   */
  private long JobSize;
  private pdrPerformanceJobSizeUnits JobSizeUnits;
  /**
   * Boxed, so getNoJobs returns null until setNoJobs is called; the setter takes an int, so null
   * can't be put back.
   */
  private Integer NoJobs;
  private Date ContentCreationDate;
  private Date IntervalEndDate;

  

  public pdrPerformanceRec(){
  }

  
  public String getFilename() {
    return Filename;
  }

  public void setFilename(String value) {
    this.Filename = value;
  }

  
  public Date getStartDate() {
    return StartDate;
  }

  public void setStartDate(Date value) {
    this.StartDate = value;
  }

  
  public Date getEndDate() {
    return EndDate;
  }

  public void setEndDate(Date value) {
    this.EndDate = value;
  }

  
  public long getJobSize() {
    return JobSize;
  }

  public void setJobSize(long value) {
    this.JobSize = value;
  }

  
  public pdrPerformanceJobSizeUnits getJobSizeUnits() {
    return JobSizeUnits;
  }

  public void setJobSizeUnits(pdrPerformanceJobSizeUnits value) {
    this.JobSizeUnits = value;
  }

  public String getDataSource() {
    return DataSource;
  }

  public void setDataSource(String value) {
    this.DataSource = value;
  }

  public String getFileExtension() {
    return FileExtension;
  }

  public void setFileExtension(String value) {
    this.FileExtension = value;
  }

  public String getJobType() {
    return JobType;
  }

  public void setJobType(String value) {
    this.JobType = value;
  }

  public String getFileId() {
    return FileId;
  }

  public void setFileId(String value) {
    this.FileId = value;
  }

	public Integer getNoJobs() {
		return NoJobs;
	}

	/**
	 * The int argument is auto-boxed into the Integer field.
	 */
	public void setNoJobs(int noJobs) {
		this.NoJobs = noJobs;
	}

  public Date getContentCreationDate() {
		return ContentCreationDate;
	}

	public void setContentCreationDate(Date value) {
		this.ContentCreationDate = value;
	}

	public Date getIntervalEndDate() {
		return IntervalEndDate;
	}

	public void setIntervalEndDate(Date value) {
		this.IntervalEndDate = value;
	}
  
}
