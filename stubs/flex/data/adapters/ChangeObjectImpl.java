// Stand-in for the LiveCycle data services API (not available from a registry): a change to a
// managed object, with its previous, new and server versions.
package flex.data.adapters;

public class ChangeObjectImpl {
    private Object previousVersion;
    private Object newVersion;
    private Object serverVersion;

    public ChangeObjectImpl() {
    }

    public ChangeObjectImpl(Object previousVersion, Object newVersion) {
        this.previousVersion = previousVersion;
        this.newVersion = newVersion;
    }

    public Object getPreviousVersion() {
        return previousVersion;
    }

    public void setPreviousVersion(Object previousVersion) {
        this.previousVersion = previousVersion;
    }

    public Object getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(Object newVersion) {
        this.newVersion = newVersion;
    }

    public Object getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(Object serverVersion) {
        this.serverVersion = serverVersion;
    }
}
