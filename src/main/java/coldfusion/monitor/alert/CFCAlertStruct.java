/*
 * Builds the single struct passed to an alert-processing component. The constructor fills every
 * key with an empty string, false, or an empty list. The typed setters then overwrite single keys,
 * so the component always sees all eleven keys with the expected value kinds. String setters store
 * null as an empty string.
 */
package coldfusion.monitor.alert;

import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.List;

/**
 * The argument handed to the onAlertStart and onAlertEnd methods of an alert-processing
 * component: a struct describing the alert.
 */
public class CFCAlertStruct
{
    /**
     * Upper-case keys are used throughout; getCFCArgs hands out this same instance.
     */
    private final Struct args = new Struct();

    /**
     * Every key gets a default up front, so a component can read any of them even when the alert
     * never set it.
     */
    public CFCAlertStruct()
    {
        args.put("ALERTNAME", "");
        args.put("ALERTDETAILMESSAGE", "");
        args.put("ACTIVEAT", "");
        args.put("ISACTIVE", Boolean.FALSE);
        args.put("INVALIDATEDAT", "");
        args.put("ISINVALIDATED", Boolean.FALSE);
        args.put("RECOVEREDAT", "");
        args.put("ISRECOVERED", Boolean.FALSE);
        args.put("SNAPSHOTFILENAME", "");
        args.put("ALERTPROCESSINGCFC", "");
        args.put("KILLEDTHREADS", new ArrayList());
    }

    public void setAlertName(String name)
    {
        args.put("ALERTNAME", nonNull(name));
    }

    public void setAlertDetailMessage(String message)
    {
        args.put("ALERTDETAILMESSAGE", nonNull(message));
    }

    public void setActiveAt(String activeAt)
    {
        args.put("ACTIVEAT", nonNull(activeAt));
    }

    public void setIsActive(boolean active)
    {
        args.put("ISACTIVE", Boolean.valueOf(active));
    }

    public void setInvalidatedAt(String invalidatedAt)
    {
        args.put("INVALIDATEDAT", nonNull(invalidatedAt));
    }

    public void setIsInvalidated(boolean invalidated)
    {
        args.put("ISINVALIDATED", Boolean.valueOf(invalidated));
    }

    public void setRecoveredAt(String recoveredAt)
    {
        args.put("RECOVEREDAT", nonNull(recoveredAt));
    }

    public void setIsRecovered(boolean recovered)
    {
        args.put("ISRECOVERED", Boolean.valueOf(recovered));
    }

    public void setSnapshotFileName(String fileName)
    {
        args.put("SNAPSHOTFILENAME", nonNull(fileName));
    }

    public void setAlertProcessingCFC(String cfc)
    {
        args.put("ALERTPROCESSINGCFC", nonNull(cfc));
    }

    /**
     * The template paths of the requests the alert aborted.
     */
    public void setKilledThreadsList(List killed)
    {
        // The list is copied, so later changes to the caller's list do not reach the struct; null
        // becomes an empty list.
        args.put("KILLEDTHREADS", killed == null ? new ArrayList() : new ArrayList(killed));
    }

    /**
     * The struct passed to the component method.
     */
    public Struct getCFCArgs()
    {
        // This is the live struct, not a copy, so changes made through it show up in this object
        // and the other way round.
        return args;
    }

    private static String nonNull(String s)
    {
        // Turns null into an empty string, so the string keys never hold null.
        return s == null ? "" : s;
    }
}
