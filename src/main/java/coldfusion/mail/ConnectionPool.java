package coldfusion.mail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.Transport;

/**
 * Open SMTP connections kept between deliveries, by server key (HostImpl.toString()). A
 * connection is taken out for one send and put back afterwards; cleanup closes them all.
 */
public class ConnectionPool
{
    private final Map pool = new HashMap();

    /**
     * An idle, still connected transport for the server, or null. Connections found closed are
     * dropped.
     */
    public Transport checkout(String key)
    {
        synchronized (pool)
        {
            LinkedList list = (LinkedList) pool.get(key);
            while (list != null && !list.isEmpty())
            {
                Transport t = (Transport) list.removeFirst();
                if (t.isConnected())
                    return t;
            }
            return null;
        }
    }

    /** Puts a transport back for later sends to the same server; a closed one is dropped. */
    public void checkin(String key, Transport t)
    {
        if (t == null || !t.isConnected())
            return;
        synchronized (pool)
        {
            LinkedList list = (LinkedList) pool.get(key);
            if (list == null)
            {
                list = new LinkedList();
                pool.put(key, list);
            }
            if (!list.contains(t))
                list.addLast(t);
        }
    }

    /** Closes and forgets every pooled connection. */
    public void cleanup()
    {
        List all = new ArrayList();
        synchronized (pool)
        {
            for (Iterator it = pool.values().iterator(); it.hasNext();)
                all.addAll((LinkedList) it.next());
            pool.clear();
        }
        for (Iterator it = all.iterator(); it.hasNext();)
        {
            try
            {
                ((Transport) it.next()).close();
            }
            catch (MessagingException e)
            {
                // already gone
            }
        }
    }

    public int size()
    {
        int n = 0;
        synchronized (pool)
        {
            for (Iterator it = pool.values().iterator(); it.hasNext();)
                n += ((LinkedList) it.next()).size();
        }
        return n;
    }
}
