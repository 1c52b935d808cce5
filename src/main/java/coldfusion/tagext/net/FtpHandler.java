/*
 * Runs the actions of an FTP tag against a server through an Apache Commons Net client and reports
 * each outcome as a result struct stored in the page context under the tag's result name.
 * createConnection gets a client, either reusing one stored under the tag's connection name or
 * opening and logging in a new one, then applies timeouts and the data mode. The action methods
 * such as changeDir, listDir, getFile and putFile all use that shared mConnection field, so
 * createConnection must run first. Failures go through checkError, which throws when the tag's
 * stoponerror flag is set and otherwise records a failed result. Transfers run under an FTPTimer
 * thread that disconnects the client once the tag's timeout has passed.
 */
package coldfusion.tagext.net;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.util.RB;
import coldfusion.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.sql.Date;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.jsp.PageContext;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.DefaultFTPFileListParser;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.parser.NTFTPEntryParser;
import org.apache.commons.net.ftp.parser.OS2FTPEntryParser;
import org.apache.commons.net.ftp.parser.VMSFTPEntryParser;
import org.apache.commons.net.io.CopyStreamException;

public class FtpHandler implements FtpInterface {

	private FtpTag ftpTag;
	private PageContext pageContext = null;
	/**
	 * Set by createConnection and used by every action method; FTPTimer also reads it through the
	 * handler so that it can disconnect on timeout.
	 */
	private FTPClientWrapper mConnection;
	/**
	 * Cached Class of FtpTag, looked up on first use through classForName when getFile needs a
	 * resource-bundle message.
	 */
	static Class ftpTagClass;

	public FtpHandler(FtpTag tag, PageContext context) {
		super();
		this.ftpTag = tag;
		this.pageContext = context;
	}

	/**
	 * Create a new connection object based on the connection string variable
	 * 
	 */

	public void createConnection() {
		// getConnection can return a client that is not connected when connect or login failed
		// without stoponerror; the isConnected check then skips the property setup.
		mConnection = getConnection();
		// set ftp properties
		if (mConnection.isConnected()) {
			setConnectionProperty(mConnection);
		}
	}

	/*
	 * Close the connection object based on the connection string variable. If
	 * no connection, clear connection string variable
	 */

	public void closeConnection() {
		try {
			// Null when createConnection was never called; in that case nothing is closed and no
			// result is recorded.
			if (mConnection != null)
				close(mConnection);
		} catch (IOException se) {
			checkError(new FtpOperationException(this, "CLOSE", se));
		}
	}

	/*
	 * Sets the result of the connection process
	 */

	public void setConnectionResult() {
		// If connection was successful, set it in result
		if (mConnection.isConnected()) {
			// Only a connected client gets a success result here; otherwise the failure result
			// that getConnection recorded stays in place.
			setFtpTagResult(true, mConnection);
		}
	}

	/*
	 * Stores the reply of the connection as the tag result
	 */
	private void setFtpTagResult(boolean success, FTPClient conn) {

		// Each overload builds a struct with Succeeded, ReturnValue, ErrorCode and ErrorText and
		// stores it under the tag's result name, replacing any earlier result. They differ only in
		// how ReturnValue is filled; this one fills it with the server's last reply text.
		Struct r = new Struct();
		String ErrorText = conn.getReplyString();
		if (ErrorText == null)
			ErrorText = "";
		r.put("Succeeded", success ? Boolean.TRUE : Boolean.FALSE);
		r.put("ReturnValue", ErrorText);
		r.put("ErrorCode", new Integer(conn.getReplyCode()));
		r.put("ErrorText", ErrorText);

		pageContext.setAttribute(ftpTag.getResult(), r);

	}

	/**
	 * ReturnValue is a string supplied by the caller: the working directory, the current URL, or
	 * "True"/"False" from existsFile.
	 */
	private void setFtpTagResult(boolean success, FTPClient conn,
			String ReturnValue) {
		Struct r = new Struct();
		String ErrorText = conn.getReplyString();
		// avoid setting errortext as null
		if (ErrorText == null)
			ErrorText = "";
		r.put("Succeeded", success ? Boolean.TRUE : Boolean.FALSE);
		r.put("ReturnValue", ReturnValue);
		r.put("ErrorCode", new Integer(conn.getReplyCode()));
		r.put("ErrorText", ErrorText);
		pageContext.setAttribute(ftpTag.getResult(), r);
	}

	/**
	 * ReturnValue holds a Boolean; existsDir uses this overload.
	 */
	private void setFtpTagResult(boolean success, FTPClient conn, boolean rc) {
		Struct r = new Struct();
		String ErrorText = conn.getReplyString();
		// avoid setting errortext as null
		if (ErrorText == null)
			ErrorText = "";
		r.put("Succeeded", success ? Boolean.TRUE : Boolean.FALSE);
		r.put("ReturnValue", new Boolean(rc));
		r.put("ErrorCode", new Integer(conn.getReplyCode()));
		r.put("ErrorText", ErrorText);
		pageContext.setAttribute(ftpTag.getResult(), r);
	}

	/**
	 * There is no server reply in this case, so ErrorCode is 0 on success and -1 on failure.
	 * ErrorText falls back to toString when the localized message is null or empty.
	 */
	private void setFtpTagResult(boolean success, Throwable e) {
		Struct r = new Struct();
		r.put("Succeeded", success ? Boolean.TRUE : Boolean.FALSE);
		r.put("ReturnValue", success ? Boolean.TRUE : Boolean.FALSE);
		r.put("ErrorCode", success ? new Integer(0) : new Integer(-1));
		if (e.getLocalizedMessage() != null && e.getLocalizedMessage().length()>0) {
			r.put("ErrorText", e.getLocalizedMessage());
		} else {
			r.put("ErrorText", e.toString());
		}
		pageContext.setAttribute(ftpTag.getResult(), r);
	}

	/**
	 * Example: code 550 with text "No such file" gives ReturnValue "550 No such file" and
	 * ErrorText "No such file".
	 */
	private void setFtpTagResult(boolean success, int code, String str) {
		Struct r = new Struct();
		r.put("Succeeded", success ? Boolean.TRUE : Boolean.FALSE);
		r.put("ReturnValue", Integer.toString(code) + " " + str);
		r.put("ErrorCode", new Integer(code));
		r.put("ErrorText", str);
		pageContext.setAttribute(ftpTag.getResult(), r);
	}

	/**
	 * This is the central error policy. With stoponerror the exception propagates to the page;
	 * otherwise it is only recorded, and the caller returns normally after the failure.
	 */
	private void checkError(RuntimeException ex) {
		if (ftpTag.isStoponerror()) {
			throw ex;
		} else {
			setFtpTagResult(false, ex);
		}
	}

	public void checkError(String action, IOException ex) {
		checkError(new FtpOperationException(this, action, ex));
	}

	/**
	 * Used for server replies rather than exceptions. The thrown exception carries the reply text
	 * but not the code, while the recorded result keeps both.
	 */
	private void checkError(int FtpStatusCode, String FtpStatusString) {
		if (ftpTag.isStoponerror()) {
			throw new FtpOperationException(this, ftpTag.getAction(),
					FtpStatusString);
		}

		setFtpTagResult(false, FtpStatusCode, FtpStatusString);
	}

	private FTPClientWrapper getConnection() {
		FTPClientWrapper conn = null;

		// The connection name is optional. Null means a one-off connection that is not stored in
		// the page context; an empty name is rejected.
		String mConnectionName = ftpTag.getConnection();
		if (mConnectionName != null && "".equals(mConnectionName))
			throw new FtpInvalidConnectionException(this, mConnectionName);

		if (mConnectionName != null) {
			// findAttribute searches the page scopes. A stored client is reused, and an unrelated
			// object under the name is accepted only for the Open action, which overwrites it when
			// the method ends.
			Object o = pageContext.findAttribute(mConnectionName);
			if (o instanceof FTPClient) {
				conn = (FTPClientWrapper) o;
			} else if (o != null && !"Open".equalsIgnoreCase(ftpTag.getAction())) {
				// any other object than connection handle and not open action
				throw new FtpInvalidConnectionException(this, mConnectionName);
			}

			// A stored client whose connection has dropped is removed and discarded, so a new one
			// is opened below.
			if (conn != null && !conn.isConnected()) {
				pageContext.removeAttribute(mConnectionName);
				conn = null;
			}

			// only if connection was used
			if (conn == null
					&& conn == null
					&& (ftpTag.getServer() == null
							|| ftpTag.getUsername() == null || ftpTag
							.getPassword() == null))
				throw new FtpInvalidConnectionException(this, mConnectionName);
		}

		if (conn == null) {
			// The proxy settings go into JVM-wide system properties, so they apply to the whole
			// process and stay set. The proxy port is the tag's port.
			if (ftpTag.getProxyserver() != null) {
				Properties prop = System.getProperties();

				prop.put("ftpProxySet", "true");
				prop.put("ftp.proxyHost", ftpTag.getProxyserver());
				prop.put("ftp.proxyPort", Integer.toString(ftpTag
						.getPort()));

			}

			conn = new FTPClientWrapper();

			// Records a connect failure so that the login block is skipped. It is only reached
			// when checkError did not throw.
			Exception lastException = null;

			// Debug mode echoes the protocol exchange to standard output through
			// PrintCommandListener.
			if (ftpTag.isDebug())
				conn.addProtocolCommandListener(new PrintCommandListener(
						new PrintWriter(System.out)));

			int reply;
			String replystring = "";

			try {
				// The tag timeout is cast to int and used as the client's default timeout in
				// milliseconds.
				conn.setDefaultTimeout((int) ftpTag.getTimeout());
				conn.connect(ftpTag.getServer(), ftpTag.getPort());
				reply = conn.getReplyCode();
				replystring = conn.getReplyString();

				// A greeting that is not 2xx counts as a refused connection; the client is
				// disconnected before the failure is thrown or recorded.
				if (!FTPReply.isPositiveCompletion(reply)) {
					conn.disconnect();

					if (ftpTag.isStoponerror()) {
						throw new FtpConnectionException(this, new Exception(
								replystring));
					} else {
						setFtpTagResult(false, reply, replystring);
					}
				}
			} catch (IOException e) {
				lastException = e;
				if (conn.isConnected()) {
					try {
						conn.disconnect();
					} catch (IOException ex) {

					}
				}
				// checkError either throws this exception or records it. When it returns,
				// lastException being set skips the login.
				FtpConnectionException fe = new FtpConnectionException(this, e);
				checkError(fe);
			}

			if (lastException == null) {
				try {
					int tempReplyCode;
					String tempReplyStr;
					// retries is tested before it is decremented. A count of 3 allows three
					// attempts: the tests see 3, 2 and 1, and the first two failures continue
					// while the third logs out. A count of 0 or less makes no attempt and leaves
					// the client connected but not logged in.
					int retries = ftpTag.getRetrycount();
					for (; retries-- > 0;)
						if (conn.login(ftpTag.getUsername(), ftpTag
								.getPassword()))
							break;
						else {
							// The reply is captured before logout, because logout replaces it.
							tempReplyStr = conn.getReplyString();
							tempReplyCode = conn.getReplyCode();
							if (retries > 0)
								continue;
							conn.logout();
							if (ftpTag.isStoponerror()) {
								throw new FtpConnectionException(this,
										new Exception(tempReplyStr));
							} else {
								setFtpTagResult(false, tempReplyCode,
										tempReplyStr);
							}
							try {
								conn.disconnect();
							} catch (IOException ex) {

							}
						}
				} catch (Exception e) {
					// This also catches the FtpConnectionException thrown above. With stoponerror,
					// that exception is wrapped again in a new FtpConnectionException; otherwise
					// the failure is recorded from the exception.
					if (conn.isConnected()) {
						try {
							conn.disconnect();
						} catch (IOException ex) {

						}
					}

					if (ftpTag.isStoponerror()) {
						throw new FtpConnectionException(this, e);
					} else {
						setFtpTagResult(false, e);
					}
				}
			}
		}
		// Stores the client so that later tags can reuse it. This happens even when connect or
		// login failed; the isConnected check on the next lookup then discards it.
		if (mConnectionName != null && conn != null)
			pageContext.setAttribute(mConnectionName, conn);

		return conn;
	}

	/**
	 * Applies the tag timeout to data transfers and to the open socket. It switches the client to
	 * passive or active data mode only when the client is not already in that mode. A
	 * SocketException here is always thrown, whatever stoponerror says.
	 */
	private void setConnectionProperty(FTPClient conn) {
		// set data and socket timeouts
		conn.setDataTimeout((int) ftpTag.getTimeout());
		try {
			conn.setSoTimeout((int) ftpTag.getTimeout());
		} catch (SocketException e) {
			throw new FtpConnectionException(this, e);
		}

		// set the data connection passive state
		int mode = conn.getDataConnectionMode();

		if (ftpTag.getPassive() && (mode != FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE)) {
			conn.enterLocalPassiveMode();
		}
		if (!ftpTag.getPassive() && (mode != FTPClient.ACTIVE_LOCAL_DATA_CONNECTION_MODE)) {
			conn.enterLocalActiveMode();
		}

	}

	/**
	 * Sends QUIT before dropping the socket if still connected. It always removes the stored
	 * client and records success with the last reply, even when the client was already
	 * disconnected.
	 */
	private boolean close(FTPClient conn) throws IOException {
		if (conn.isConnected()) {
			conn.quit();
			conn.disconnect();
		}
		if (ftpTag.getConnection() != null)
			pageContext.removeAttribute(ftpTag.getConnection());

		setFtpTagResult(true, conn);

		return true;

	}
	
	public boolean changeDir(String Directory) throws IOException {
		// The simple actions share one pattern. The client method's boolean picks either a success
		// result carrying the server reply or checkError with the reply code and text, and the
		// boolean is also returned.
		boolean rc = mConnection.changeWorkingDirectory(Directory);
		if (rc == true) {
			setFtpTagResult(true, mConnection);
		} else {
			checkError(mConnection.getReplyCode(), mConnection
					.getReplyString());
		}

		return rc;
	}

	public boolean createDir(String Directory) throws IOException {
		boolean rc = mConnection.makeDirectory(Directory);
		if (rc == true) {
			setFtpTagResult(true, mConnection);
		} else {
			checkError(mConnection.getReplyCode(), mConnection
					.getReplyString());
		}
		return rc;
	}

	public boolean listDir(String Directory, String Name) throws IOException {

		boolean rc = false;

		FtpTagTable results = new FtpTagTable(this);
		// listFiles tries several listing parsers in turn, and gives null or an empty array when
		// none of them produced entries.
		FTPFile[] files = listFiles(Directory);
		Vector FilesVec = new Vector();
		int tempReplyCode;

		if (files != null) {
			for (int i = 0; i < files.length; i++) {

				// The . and .. entries are dropped so the query lists only real entries; null
				// array elements are skipped as well.
				if (files[i] != null && (! (files[i].getName().compareTo(".")==0) && ! (files[i].getName().compareTo("..")==0)))
					FilesVec.add(files[i]);

			}

			// Rows are built from the tag's directory attribute rather than the server's working
			// directory, together with the host name of the connected peer.
			results.populate(FilesVec, ftpTag.getDirectory(), ftpTag
					.getUsername(), ftpTag.getPassword(), mConnection.getRemoteAddress().getHostName(), ftpTag
					.getPort());

			// The query is stored under Name before the reply code is checked, so it exists even
			// when the listing is reported as failed.
			pageContext.setAttribute(Name, results);
			tempReplyCode = mConnection.getReplyCode();

			if (!FTPReply.isPositiveCompletion(tempReplyCode)) {
				checkError(tempReplyCode, mConnection.getReplyString());

			} else {
				setFtpTagResult(true, mConnection);
				rc = true;
			}

		} else {
			// Reached when no parser returned an array; the reply from the last listing attempt is
			// reported.
			checkError(mConnection.getReplyCode(), mConnection
					.getReplyString());
		}
		return rc;
	}
	
	public boolean removeDir(String directory) throws IOException {
		boolean rc = mConnection.removeDirectory(directory);
		if (rc == true) {
			setFtpTagResult(true, mConnection);
		} else {
			checkError(mConnection.getReplyCode(), mConnection
					.getReplyString());
		}
		return rc;
	}
	
	public boolean site(String param) throws IOException {
		// site is a server specific implementation
		boolean rc = mConnection.sendSiteCommand(param);
		if (rc == true) {
			setFtpTagResult(true, mConnection);
		} else {
			checkError(mConnection.getReplyCode(), mConnection
					.getReplyString());
		}
		return rc;
	}
	
	public boolean quote(String param) throws IOException {

		boolean rc = false;
		int tempReplyCode;
		int tempCommand = -1;
		try {
			// A parameter that parses as an integer goes to the integer overload of sendCommand.
			// Any other text, including "-1", is sent as command text.
			tempCommand = Integer.parseInt(param);
		} catch (NumberFormatException nfe) {
			tempCommand = -1;
		}
		if (tempCommand != -1) {
			tempReplyCode = mConnection.sendCommand(tempCommand);
		} else {
			tempReplyCode = mConnection.sendCommand(param);
		}
		// Only a 2xx reply counts as success; an intermediate 3xx reply is reported as an error.
		if (FTPReply.isPositiveCompletion(tempReplyCode)) {
			setFtpTagResult(true, mConnection);
			rc = true;
		} else {
			checkError(mConnection.getReplyCode(), mConnection
					.getReplyString());
		}

		return rc;

	}
	
	public boolean acct(String param) throws IOException {

		boolean rc = false;
		int tempReplyCode;
		// Sends ACCT with the given account text; success again means a 2xx reply.
		tempReplyCode = mConnection.acct(param);
		if (FTPReply.isPositiveCompletion(tempReplyCode)) {
			setFtpTagResult(true, mConnection);
			rc = true;
		} else {
			checkError(mConnection.getReplyCode(), mConnection
					.getReplyString());
		}
		return rc;
	}
	
	public boolean allo(int param) throws IOException {
		boolean rc = false;
		int tempReplyCode;
		// Sends ALLO with the given byte count; success means a 2xx reply.
		tempReplyCode = mConnection.allo(param);
		if (FTPReply.isPositiveCompletion(tempReplyCode)) {
			setFtpTagResult(true, mConnection);
			rc = true;
		} else {
			checkError(mConnection.getReplyCode(), mConnection
					.getReplyString());
		}
		return rc;
	}

	/**
	 * Sets the size of the network buffer in bytes for that given connection.
	 **/
	public void setBufferSize(int param) throws IOException {
		// Negative sizes and missing or closed connections are ignored silently, and no result is
		// recorded.
		if (param > -1 && mConnection != null && mConnection.isConnected()) {
			mConnection.setBufferSize(param);
		}
	}

	public boolean getFile() throws IOException {
		// The watchdog length comes from the tag timeout. The timer only starts after the local
		// file has been opened.
		FTPTimer timer = new FTPTimer(this, ((int) ftpTag.getTimeout()));
		File f = new File(Utils.getFileFullPath(ftpTag.getLocalfile(),pageContext));

		// With failifexists, an existing local file is left untouched and the action is reported
		// as error 18 with a message from FtpTag's resource bundle.
		if (f.exists() && ftpTag.isFailifexists()) {
			checkError(
					18,
					RB
							.getString(
									((ftpTagClass == null) ? (ftpTagClass = classForName("coldfusion.tagext.net.FtpTag"))
											: ftpTagClass),
									"FtpTag.LocalfileExists",
									ftpTag.getLocalfile()));

			return false;
		}
		// Opening the stream creates or truncates the local file before any transfer, which is why
		// a failed retrieve deletes it below.
		FileOutputStream out = new FileOutputStream(f);
		timer.start();
		boolean rc = false;
		try {
			mConnection.setFileType(getFileType(f));
			rc = mConnection.retrieveFile(FtpTag.adjustCharset(ftpTag
					.getRemotefile()), out);
			// The stream is closed ahead of the delete below. The finally block closes it again,
			// which has no further effect on a FileOutputStream.
			out.close();
			timer.killthread();
			if (rc == true) {
				setFtpTagResult(true, mConnection);
			} else {

				f.delete();
				checkError(mConnection.getReplyCode(), mConnection
						.getReplyString());
			}
		} catch (FTPConnectionClosedException e) {
			// The FTPTimer ends a transfer by disconnecting the client. A closed connection and a
			// NullPointerException are both handled as a timeout, which returns rc (false) when
			// stoponerror is off.
			return checkErrorTimeOut(rc, ftpTag.getAction());
		} catch (NullPointerException e) {
			return checkErrorTimeOut(rc, ftpTag.getAction());
		} catch (IOException io) {
			// For a stream copy failure, the underlying IOException is reported first when
			// present. If checkError records instead of throwing, the second call overwrites that
			// result with one built from the CopyStreamException, and the exception is still
			// rethrown below.
			if (io instanceof CopyStreamException) {
				// check for the source of exception if its IOException throw
				// IOException
				if (((CopyStreamException) io).getIOException() != null)
					checkError(ftpTag.getAction(),
							((CopyStreamException) io).getIOException());
				// else throw FTPOperationException
				checkError(ftpTag.getAction(), io);
			}
			if (io instanceof SocketTimeoutException) {
				// The timeout is thrown or recorded here; if it was recorded, the original
				// exception is still rethrown.
				checkErrorTimeOut(rc, ftpTag.getAction());
			}
			throw io;
		} finally {
			timer.killthread();
			try {
				out.close();
			} catch (IOException e0) {
			}
		}

		return rc;

	}
	
	/**
	 * With stoponerror this throws a timeout exception; otherwise it records the timeout as a
	 * failure and returns rc unchanged.
	 */
	private boolean checkErrorTimeOut(boolean rc, String operation) {
		if (ftpTag.isStoponerror()) {
			throw new FtpOperationTimeoutException(this, operation);
		}
		setFtpTagResult(false, (new FtpOperationTimeoutException(this,
				operation)));
		return rc;
	}

	public boolean putFile() throws IOException {
		FTPTimer timer = new FTPTimer(this, ((int) ftpTag.getTimeout()));

		boolean rc = false;
		File f = new File(Utils.getFileFullPath(ftpTag.getLocalfile(),pageContext));
		// A missing local file throws FileNotFoundException here, before the timer starts or any
		// result is recorded.
		FileInputStream in = new FileInputStream(f);
		timer.start();
		try {
			mConnection.setFileType(getFileType(f));

			rc = mConnection.storeFile(FtpTag.adjustCharset(ftpTag
					.getRemotefile()), in);

			timer.killthread();

			if (rc == true) {
				setFtpTagResult(true, mConnection);
			} else {
				checkError(mConnection.getReplyCode(), mConnection
						.getReplyString());
			}

		} catch (FTPConnectionClosedException e) {
			// A dropped connection, a stream copy failure or a NullPointerException during the
			// upload is handled as a timeout.
			return checkErrorTimeOut(rc, ftpTag.getAction());
		} catch (CopyStreamException e) {
			return checkErrorTimeOut(rc, ftpTag.getAction());
		} catch (NullPointerException e) {
			return checkErrorTimeOut(rc, ftpTag.getAction());
		} catch (IOException io) {
			if (io instanceof CopyStreamException
					|| io instanceof SocketTimeoutException) {
				// A remaining socket timeout becomes a timeout exception whatever stoponerror
				// says.
				throw new FtpOperationTimeoutException(this, ftpTag.getAction());
			}
			throw io;
		} finally {
			timer.killthread();
			try {
				in.close();
			} catch (IOException ioe) {
			}
		}

		return rc;
	}
	
	public boolean rename(String ExistingName, String NewName)
			throws IOException {

		boolean rc = mConnection.rename(ExistingName, NewName);
		if (rc == true) {
			setFtpTagResult(true, mConnection);
		} else {
			checkError(mConnection.getReplyCode(), mConnection
					.getReplyString());
		}
		return rc;
	}
	
	public boolean remove(String item) throws IOException {
		boolean rc = mConnection.deleteFile(item);
		if (rc == true) {
			setFtpTagResult(true, mConnection);
		} else {
			checkError(mConnection.getReplyCode(), mConnection
					.getReplyString());
		}
		return rc;
	}
	
	public boolean getCurrentDir() throws IOException {
		boolean rc = true;
		// ReturnValue is the PWD result. Success is reported without checking the reply code, and
		// the method always returns true.
		setFtpTagResult(true, mConnection, mConnection.printWorkingDirectory());

		return rc;
	}

	public boolean getCurrentURL() throws IOException {
		boolean rc = true;

		StringBuffer buf = new StringBuffer("ftp://");
		buf.append(mConnection.getRemoteAddress().getHostName());

		String dir = mConnection.printWorkingDirectory();

		if (!dir.startsWith("/"))
			buf.append("/");

		buf.append(dir);

		setFtpTagResult(true, mConnection, buf.toString());

		return rc;
	}

	public boolean existsDir(String Directory) throws IOException {

		// Tests for the directory by changing into it and then back to the saved directory.
		// Succeeded and ReturnValue both equal the test outcome, so a missing directory never
		// reaches checkError, even with stoponerror.
		String currentDir = mConnection.printWorkingDirectory();
		boolean rc = mConnection.changeWorkingDirectory(Directory);

		mConnection.changeWorkingDirectory(currentDir);

		setFtpTagResult(rc, mConnection, rc);
		return rc;
	}
	
	public boolean existsFile(String RemoteFile) throws IOException {
		// Always reports Succeeded true. The answer is ReturnValue "True" when any parser lists at
		// least one entry for the path, otherwise "False".
		boolean rc = true;
		String ReturnValue = "False";

		FTPFile[] files = listFiles(RemoteFile);

		if (!(files == null || files.length == 0)) {
				ReturnValue = "True";
		}

		setFtpTagResult(rc, mConnection, ReturnValue);
		return rc;
	}
	
	private FTPFile[] listFiles(String RemoteFile) throws IOException {
		// Tries the default, NT, OS/2, VMS and then the FTPUnixEntryParser, moving on whenever the
		// previous result is null or empty. Each attempt asks the server again, so an empty
		// directory costs five listings and returns whatever the last parser gives.
		FTPFile[] files = mConnection.listFiles(
				new DefaultFTPFileListParser(), RemoteFile);

		if (files == null || files.length == 0) {
			files = mConnection.listFiles(new NTFTPEntryParser(), RemoteFile);
		}

		if (files == null || files.length == 0) {
			files = mConnection.listFiles(new OS2FTPEntryParser(), RemoteFile);
		}

		if (files == null || files.length == 0) {
			files = mConnection.listFiles(new VMSFTPEntryParser(), RemoteFile);
		}

		if (files == null || files.length == 0) {
			files = mConnection.listFiles(new FTPUnixEntryParser(), RemoteFile);
		}
		return files;
	}
	
	public void setFtptag(FtpTag tag) {
		// Replaces the tag whose attributes later calls read; the current connection is kept.
		this.ftpTag = tag;
	}

	// helper function to determine file type when auto is specified as transfer
	// mode
	private int getFileType(File file) {
		// Example in auto mode with list "txt;htm": a.txt gives "txt", which is found, so ASCII;
		// data.bin and files without an extension give binary. Matching is a case-sensitive
		// substring search, so "tm" would also match. An unknown mode falls back to ASCII.
		String mTransfermode = ftpTag.getTransfermode();
		String mAsciiExtensionList = ftpTag.getAsciiextensionlist();

		if ("auto".equalsIgnoreCase(mTransfermode)) {
			// transfermode auto
			if (getFileExtension(file).length() == 0 || mAsciiExtensionList.indexOf(getFileExtension(file)) == -1)
				return FTP.BINARY_FILE_TYPE;
			else
				return FTP.ASCII_FILE_TYPE;

		} else if ("binary".equalsIgnoreCase(mTransfermode)) {
			return FTP.BINARY_FILE_TYPE;
		} else if ("ascii".equalsIgnoreCase(mTransfermode)) {
			return FTP.ASCII_FILE_TYPE;
		}

		return FTP.ASCII_FILE_TYPE;
	}
	
	private String getFileExtension(File file) {
		String filename = file.getName();
		// Returns the text after the last dot: "a.tar.gz" gives "gz", while "a." and "a" both give
		// "".
		int index = filename.lastIndexOf(".");
		if (index == -1)
			return "";
		return filename.substring(index + 1);
	}

	/**
	 * Query of directory entries built by listDir. populate must run before the table is used,
	 * since it sets the metadata, column count and names.
	 */
	static class FtpTagTable extends QueryTable {

		private final FtpHandler handler;

		FtpTagTable(FtpHandler handler) {
			this.handler = handler;
		}

		public void populate(Vector files, String workingDir, String username,
				String password, String server, int port) {
			// Column metadata comes from FtpTagTableMetaData; each row fills slots 0 to 7 of an
			// array sized by its column count.
			meta = new FtpTagTableMetaData();
			col_count = meta.getColumnCount();
			col_names = meta.getColumnLabels();
			int i;

			if (files == null) {
				// navigating to a directory with no permissions.
				row_count = 0;
				return;
			} else {
				// The trailing slash makes concatenation work: "/pub" and "a.txt" give
				// "/pub/a.txt".
				if (!workingDir.endsWith("/"))
					workingDir = workingDir + "/";

				for (i = 0; i < files.size(); ++i) {
					Object col_data[] = new Object[col_count];
					FTPFile file = (FTPFile) files.get(i);

					col_data[0] = file.getName();
					col_data[1] = workingDir + file.getName();
					col_data[2] = "ftp://" + server + (port == 21 ? "" : ":" + port) + workingDir + file.getName();
					col_data[3] = new Long(file.getSize());
					if (file.getTimestamp() != null) {
						try {
							// A missing or unreadable timestamp falls back to Date(0), the epoch.
							col_data[4] = file.getTimestamp().getTime();
						} catch (Exception iae) {
							col_data[4] = new Date(0);
						}
					} else {
						col_data[4] = new Date(0); // date : 1970
					}
					col_data[5] = ""; // not currently supported
					col_data[6] = (file.isDirectory()) ? "YES" : "NO";
					col_data[7] = "not currently supported";

					addRow(col_data);
				}
			}
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the lazy lookup in
	 * getFile can call it inline.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnf) {
			throw new NoClassDefFoundError(cnf.getMessage());
		}
	}

	/**
	 * Writes each sent command and each received reply to the writer, flushing after each so the
	 * output appears at once.
	 */
	class PrintCommandListener implements ProtocolCommandListener {

		private PrintWriter __writer;

		public PrintCommandListener(PrintWriter writer) {
			__writer = writer;
		}

		public void protocolCommandSent(ProtocolCommandEvent event) {

			// keep the password out of the debug output
			if ("PASS".equalsIgnoreCase(event.getCommand())) {
				__writer.println("PASS *******");
			} else {
				__writer.print(event.getMessage());
			}
			__writer.flush();
		}

		public void protocolReplyReceived(ProtocolCommandEvent event) {

			__writer.print(event.getMessage());
			__writer.flush();
		}
	}
	
	/**
	 * Watchdog thread that counts elapsed time in ticks of m_rate milliseconds and disconnects the
	 * handler's client once elapsed exceeds length. Example: length 1000 reaches 1000 after ten
	 * ticks, which is not over, so it disconnects on the eleventh tick, at about 1100 ms.
	 * killthread stops the loop at the next tick.
	 */
	static class FTPTimer extends Thread {
		protected int m_rate;

		private int m_length;

		private int m_elapsed;

		private boolean runThread;

		private final FtpHandler handler;

		public FTPTimer(FtpHandler handler, int length) {
			super();
			this.handler = handler;
			m_rate = 100;
			// tick every 100 ms
			runThread = true;
			m_length = length;
		}

		/**
		 * Synchronized with the tick update, so a reset cannot interleave with the elapsed check.
		 */
		public synchronized void reset() {
			m_elapsed = 0;
		}

		public void run() {
			while (runThread) {
				try {
					Thread.sleep(m_rate);
				} catch (InterruptedException ioe) {
					// An interrupt skips the tick without counting any time.
					continue;
				}
				synchronized (this) {
					m_elapsed += m_rate;
					if (m_elapsed > m_length)
						timeout();
				}
			}
		}

		public void timeout() {
			try {
				// Disconnecting makes the transfer running in the handler's thread end with an
				// exception. If disconnect throws, killthread is skipped and the next tick tries
				// again.
				handler.mConnection.disconnect();
				killthread();
			} catch (Exception ioe) {
			}
		}

		public void killthread() {
			runThread = false;
		}
	}
	
	
	/**
	 * ConnectionName holds the name wrapped in single quotes, for example "'c1'".
	 */
	public static class FtpInvalidConnectionException extends ApplicationException {

		public String ConnectionName;

		private final FtpHandler handler;

		FtpInvalidConnectionException(FtpHandler handler, String conn) {
			this.handler = handler;
			ConnectionName = "'" + conn + "'";
		}
	}

	
	/**
	 * Cause holds the localized message of the wrapped exception.
	 */
	public static class FtpConnectionException extends ApplicationException {

		public String Cause;

		private final FtpHandler handler;

		FtpConnectionException(FtpHandler handler, Throwable ex) {
			super(ex);
			this.handler = handler;
			Cause = ex.getLocalizedMessage();
		}

	}
	
	
	/**
	 * Only Action is set; Cause stays null.
	 */
	public static class FtpOperationTimeoutException extends
			ApplicationException {

		public String Action;

		public String Cause;

		private final FtpHandler handler;

		FtpOperationTimeoutException(FtpHandler handler, String action) {
			this.handler = handler;
			Action = action;
		}
	}
	
	/**
	 * One constructor takes the reply text as Cause; the other wraps an exception and uses its
	 * localized message as Cause.
	 */
	public static class FtpOperationException extends ApplicationException {

		public String Action;

		public String Cause;

		private final FtpHandler handler;

		FtpOperationException(FtpHandler handler, String action, String cause) {
			this.handler = handler;
			Action = action;
			Cause = cause;
		}

		FtpOperationException(FtpHandler handler, String action, Throwable ex) {
			super(ex);
			this.handler = handler;
			Action = action;
			Cause = ex.getLocalizedMessage();
		}

	}
}
