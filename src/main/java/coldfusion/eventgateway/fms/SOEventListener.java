package coldfusion.eventgateway.fms;

import com.macromedia.fcs.common.SyncInfo;

/**
 * Told of each change to a remote shared object.
 */
public interface SOEventListener
{
    public void onSODataChange(SyncInfo syncInfo);
}
