package coldfusion.eventgateway.fms;

import com.macromedia.fcs.client.SharedObject;
import com.macromedia.fcs.client.SharedObjectSink;
import com.macromedia.fcs.common.SyncInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sink of a remote shared object: each change of a property made by another client (a
 * "change" or "delete" entry of a sync) goes to every listener. The server's state on connect
 * ("clear") and the answers to this side's own writes ("success", "reject") are not data changes.
 */
public class SOEventHandler implements SharedObjectSink
{
    private final SharedObject so;
    private final List listeners = new CopyOnWriteArrayList();

    public SOEventHandler(SharedObject so)
    {
        this.so = so;
    }

    public void addSOListener(SOEventListener listener)
    {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSOListener(SOEventListener listener)
    {
        listeners.remove(listener);
    }

    boolean hasListeners()
    {
        return !listeners.isEmpty();
    }

    public void onSync(SharedObject source, SyncInfo[] list)
    {
        if (source != so || list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            SyncInfo info = list[i];
            if (info == null || info.getName() == null) {
                continue;
            }
            String code = info.getCode();
            if (!"change".equals(code) && !"delete".equals(code)) {
                continue;
            }
            for (int j = 0; j < listeners.size(); j++) {
                ((SOEventListener) listeners.get(j)).onSODataChange(info);
            }
        }
    }
}
