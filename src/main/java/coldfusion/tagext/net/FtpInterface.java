package coldfusion.tagext.net;

import java.io.IOException;

/**
 * The work of one cfftp tag, over FTP (FtpHandler) or SFTP (SftpHandler). createConnection
 * opens a connection or takes the one cached under the tag's connection name; each action sets
 * the tag's result struct (Succeeded, ReturnValue, ErrorCode, ErrorText). Without stoponerror a
 * failure is reported in that struct instead of being thrown.
 */
public interface FtpInterface {

    void createConnection();

    void closeConnection();

    void setConnectionResult();

    void setFtptag(FtpTag tag);

    void checkError(String action, IOException ex);

    boolean changeDir(String directory) throws IOException;

    boolean createDir(String directory) throws IOException;

    boolean listDir(String directory, String name) throws IOException;

    boolean removeDir(String directory) throws IOException;

    boolean site(String param) throws IOException;

    boolean quote(String param) throws IOException;

    boolean acct(String param) throws IOException;

    boolean allo(int param) throws IOException;

    void setBufferSize(int param) throws IOException;

    boolean getFile() throws IOException;

    boolean putFile() throws IOException;

    boolean rename(String existingName, String newName) throws IOException;

    boolean remove(String item) throws IOException;

    boolean getCurrentDir() throws IOException;

    boolean getCurrentURL() throws IOException;

    boolean existsDir(String directory) throws IOException;

    boolean existsFile(String remoteFile) throws IOException;
}
