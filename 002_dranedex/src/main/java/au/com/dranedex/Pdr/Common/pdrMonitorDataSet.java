package au.com.dranedex.Pdr.Common;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of monitor records handed to the monitor API; the consumer acknowledges it by its TransactionId.
 */
@XStreamAlias("monitorData")
public class pdrMonitorDataSet<T>
{
    private String TransactionId;
    @XStreamImplicit
    private List<T> MonitorRecs = new ArrayList<T>();

    /** Copies the records, so the caller may change its list afterwards */
    public void addData(List<T> recs)
    {
        MonitorRecs.addAll(new ArrayList<T>(recs));
    }

    public List<T> getMonitorRecs()
    {
        return MonitorRecs;
    }

    public void setTransactionId(String transactionId)
    {
        TransactionId = transactionId;
    }
}
