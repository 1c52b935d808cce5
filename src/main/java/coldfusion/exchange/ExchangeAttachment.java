package coldfusion.exchange;

import java.io.InputStream;

/**
 * An attachment of an Exchange item: its names, mime type, size in bytes, content id, whether it
 * is an attached message, the URL it lives at and, when asked for, its content.
 */
public class ExchangeAttachment {
    private String fileName;
    private String shortFileName;
    private String fileExt;
    private String mimeType;
    private int fileSize = -1;
    private int attachmentNum = -1;
    private String cid;
    private boolean message = false;
    private String href;
    private InputStream fileContent;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getShortFileName() {
        return shortFileName;
    }

    public void setShortFileName(String shortFileName) {
        this.shortFileName = shortFileName;
    }

    public String getFileExt() {
        return fileExt;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getAttachmentNum() {
        return attachmentNum;
    }

    public void setAttachmentNum(int attachmentNum) {
        this.attachmentNum = attachmentNum;
    }

    /** The content id that HTML bodies refer to inline images by. */
    public String getCID() {
        return cid;
    }

    public void setCID(String cid) {
        this.cid = cid;
    }

    public boolean isMessage() {
        return message;
    }

    public void setMessage(boolean message) {
        this.message = message;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    /** Null unless the content was fetched. */
    public InputStream getFileContent() {
        return fileContent;
    }

    public void setFileContent(InputStream fileContent) {
        this.fileContent = fileContent;
    }
}
