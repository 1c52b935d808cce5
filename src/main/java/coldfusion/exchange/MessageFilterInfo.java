/*
 * Extends ExchangeMessage with the extra bounds a message search can carry: a row limit and
 * from/to pairs for the received and sent times. The fields are plain state set and read through
 * matching accessors, and nothing here checks that a from date comes before its to date.
 */
package coldfusion.exchange;

import java.util.Date;

public class MessageFilterInfo extends ExchangeMessage
{
   
    /**
     * Starts at 100; setMaxRows stores any Integer, null included, without checking it.
     */
    private Integer maxRows = new Integer(100);
    
    /**
     * All four time bounds start null and stay null until their setter is called.
     */
    private Date fromTimeReceived = null;
    private Date toTimeReceived = null;
    private Date fromTimeSent = null;
    private Date toTimeSent = null;
    
    public Date getFromTimeReceived() 
    {
        return this.fromTimeReceived;
    }
    
    public Date getFromTimeSent() 
    {
        return this.fromTimeSent;
    }
    
    public Integer getMaxRows() 
    {
        return this.maxRows;
    }
    
    public Date getToTimeReceived() 
    {
        return this.toTimeReceived;
    }
    
    public Date getToTimeSent() 
    {
        return this.toTimeSent;
    }
    
    public void setFromTimeReceived(Date fromTimeReceived) 
    {
        this.fromTimeReceived = fromTimeReceived;
    }
    
    public void setFromTimeSent(Date fromTimeSent) 
    {
        this.fromTimeSent = fromTimeSent;
    }

    public void setMaxRows(Integer maxRows) 
    {
        this.maxRows = maxRows; 
    }
    
    public void setToTimeReceived(Date toTimeReceived) 
    {
        this.toTimeReceived = toTimeReceived;
    }
    
    public void setToTimeSent(Date toTimeSent) 
    {
        this.toTimeSent = toTimeSent;
    }
}
