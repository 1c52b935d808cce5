package coldfusion.exchange;

import java.util.ArrayList;

/**
 * A mailbox folder: its name, its path under the mailbox (e.g. "Inbox/Reports"), its URL, its
 * size in bytes and, when listed recursively, its subfolders (null when none were asked for or
 * found).
 */
public class ExchangeFolderInfo {
    private String folderName;
    private String folderPath;
    private String folderUrl;
    private int folderSize = 0;
    private ArrayList subFolders;

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getFolderUrl() {
        return folderUrl;
    }

    public void setFolderUrl(String folderUrl) {
        this.folderUrl = folderUrl;
    }

    public int getFolderSize() {
        return folderSize;
    }

    public void setFolderSize(int folderSize) {
        this.folderSize = folderSize;
    }

    public ArrayList getSubFolders() {
        return subFolders;
    }

    public void setSubFolders(ArrayList subFolders) {
        this.subFolders = subFolders;
    }
}
