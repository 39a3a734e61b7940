package au.com.dranedex.Pdr.Common;

import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.WebContent;
import au.com.dranedex.Util.WebPOST;
import au.com.dranedex.Util.WebPath;

@WebPath("/api/monitor/receipt")
public class WebAPIMonitorReceipt
{
    @WebPOST
    @WebContent(WebContent.MediaType.TEXT_XML)
    public String receivedMonitorData(String transactionId) throws Exception
    {
        // A blank id returns null. A malformed id is logged and raised by acknowledgeReceipt, so
        // the request gets the error status.
        String message=null;
        if (!Util.isBlank(transactionId))
        {
            if (pdrMonitorManager.getInstance().acknowledgeReceipt(transactionId))
            {
                message="Processed acknowledgement receipt for TransactionId " + transactionId;
            }
            else
            {
                message="TransactionId " + transactionId + " has already been acknowledged";
            }
        }
        return message;
    }
}
