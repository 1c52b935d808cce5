// Stand-in for the FMS client API (not available from a registry): what a remote shared object
// tells its registered sinks. onSync is called on the connection's reader thread after the local
// copy has been brought up to date: with one "clear" entry when the server's state arrives on
// connect, and with "change", "delete", "success" or "reject" entries for later changes.
package com.macromedia.fcs.client;

import com.macromedia.fcs.common.SyncInfo;

public interface SharedObjectSink {
    void onSync(SharedObject so, SyncInfo[] list);
}
