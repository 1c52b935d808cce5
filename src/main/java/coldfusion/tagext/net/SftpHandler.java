/*
 * Runs file-tag actions over SFTP with JSch: getConnection opens or reuses an sftp channel, and
 * each action method calls that channel and records its outcome. The outcome is a Struct
 * (Succeeded, ReturnValue, ErrorCode, ErrorText) stored in the page context under the tag's result
 * name. createConnection must run before any action, because every action uses mConnection, and
 * closeConnection ends the session. All failures go through checkError, which throws when the
 * tag's stoponerror flag is set and otherwise only writes a failed result. setFtptag lets one
 * handler and its open channel serve later tags.
 */
package coldfusion.tagext.net;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.util.RB;
import coldfusion.util.Utils;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.jsp.PageContext;

/**
 * Handle all <cfftp> actions using SFTP
 * @see <cfftp> Tag
 */
public class SftpHandler implements FtpInterface  {

    /**
     * Source of every attribute read (server, names, flags, result name) and may be replaced
     * between actions by setFtptag.
     */
    private FtpTag ftpTag = null;
    private PageContext pageContext = null;
    /**
     * The open channel shared by every action method; it is set only by createConnection.
     */
    private ChannelSftp mConnection = null;
	/**
	 * One JSch instance per handler, so identities added by addIdentity stay on it for any later
	 * session this handler opens.
	 */
	final private JSch jsch = new JSch();
    /**
     * Shared by all instances and used only inside a synchronized block, because SimpleDateFormat
     * keeps mutable state.
     */
    private static SimpleDateFormat fmtDate = new SimpleDateFormat( "{'ts '''yyyy-MM-dd HH:mm:ss''}");
	/**
	 * These numbers match SFTP status codes and SSH message numbers, and they are reported as
	 * ErrorCode in results.
	 */
	private static final int SSH_FX_OK = 0;
	private static final int SSH_FX_FAILURE = 4;
	private static final int SSH_MSG_REQUEST_SUCCESS = 81;
	private static final int SSH_MSG_REQUEST_FAILURE = 82;
	private static final int SSH_MSG_USERAUTH_SUCCESS = 52;
	private static final int SSH_MSG_USERAUTH_FAILURE = 51;

    /**
     *  Constructor for the SftpHandler object
     *
     * @param  ftptagObj          <cfftp> handle
     * @param  pageContextObj  Pagecontext object
     * @see  FtpTag
     */
    public SftpHandler( FtpTag ftptagObj, PageContext pageContextObj ) {
        ftpTag = ftptagObj;
        pageContext = pageContextObj;
    }

	public void createConnection()  {
		// Either reuses a channel stored under the tag's connection name or opens a new one, and
		// may throw if stoponerror is set.
		mConnection = getConnection();
	}

	public void closeConnection() {
      try {
         if(mConnection != null){
            // close records a success result and also drops the named page attribute.
            close(mConnection);
         }
      }catch( IOException se ) {
         checkError( new SftpOperationException(this, "CLOSE", se ) );
      }
   }

	public void setConnectionResult() {
		// Requires createConnection to have run first; otherwise mConnection is null here.
		if (mConnection.isConnected()){
			setSftpTagResult(true, SSH_MSG_USERAUTH_SUCCESS,
			RB.getString( FtpTag.class, "FtpTag.sftpuserauth") );
		}
	}

    /**
     * Used when the action's answer is text, such as a path, a URL or "True"/"False", so
     * ReturnValue carries that string.
     */
    private void setSftpTagResult( String ReturnValue ) {
        Struct r = new Struct();
        r.put( "Succeeded", Boolean.TRUE );
        r.put( "ReturnValue", ReturnValue );
        r.put( "ErrorCode", new Integer(0) );
        r.put( "ErrorText", RB.getString( FtpTag.class, "FtpTag.sftpsuccess") );
        pageContext.setAttribute( ftpTag.getResult(), r );
    }

    private void setSftpTagResult( boolean rc ) {
        Struct r = new Struct();
        r.put( "Succeeded", Boolean.TRUE );
        r.put( "ReturnValue", new Boolean(rc) );
        r.put( "ErrorCode", new Integer(0) );
        r.put( "ErrorText", RB.getString( FtpTag.class, "FtpTag.sftpsuccess") );
        pageContext.setAttribute( ftpTag.getResult(), r );
    }
	 
    /**
     * On failure ErrorCode is -1 and ErrorText prefers the localized message; when that is null or
     * empty it falls back to toString, which at least names the exception class.
     */
    private void setSftpTagResult( boolean success, Throwable e ) {
        Struct r = new Struct();
        r.put( "Succeeded",  (success ? Boolean.TRUE : Boolean.FALSE) );
        r.put( "ReturnValue", (success ? Boolean.TRUE : Boolean.FALSE) );
        r.put( "ErrorCode", (success ? new Integer(0) : new Integer(-1)) );
		if ((e.getLocalizedMessage() != null) && (e.getLocalizedMessage().length() > 0)) {
			r.put( "ErrorText", e.getLocalizedMessage() );
		}else{
			r.put( "ErrorText", e.toString() );
		}
        pageContext.setAttribute( ftpTag.getResult(), r );
    }

    /**
     * ReturnValue joins the code and message, so code 0 with message m gives "0 m".
     */
    private void setSftpTagResult( boolean success, int code, String message ) {
		Struct r = new Struct();
		r.put( "Succeeded",  (success ? Boolean.TRUE : Boolean.FALSE) );
        r.put("ReturnValue", Integer.toString(code) + " " + message);
        r.put("ErrorCode", new Integer(code));
        r.put("ErrorText", message);
        pageContext.setAttribute(ftpTag.getResult(), r);
    }

    private void checkError(JSchException jex) {
		//convert JSchException to either 51 or 82 errorcode
		int FtpStatusCode = -1;
		// Appending "" makes a null message the text "null", so toUpperCase below cannot fail.
		String FtpStatusString = jex.getMessage() + "";
		 
		String msg = FtpStatusString.toUpperCase();
		// Matching is on message text only. A message "Auth fail" becomes "AUTH FAIL", which
		// contains neither word, so it is reported as 82 and not 51.
		if (msg.indexOf("AUTHENTICATION") != -1 || msg.indexOf("PRIVATEKEY") != -1) {
		   FtpStatusCode = SSH_MSG_USERAUTH_FAILURE;
		} else {
		   FtpStatusCode = SSH_MSG_REQUEST_FAILURE;
		}
        
        if ( ftpTag.isStoponerror() )
            throw new SftpConnectionException( this, jex );
        else
            setSftpTagResult(false, FtpStatusCode, FtpStatusString);
    }

    /**
     * Rethrows the same exception unchanged when stoponerror is set, so callers see the original
     * type.
     */
    private void checkError( RuntimeException ex ) {
        if ( ftpTag.isStoponerror() )
            throw ex;
        else
            setSftpTagResult( false, ex );
    }

    /**
     * Wraps the IOException with the action name so the thrown or recorded error says which action
     * failed.
     */
    public void checkError( String action, IOException ex ) {
        checkError(new SftpOperationException(this, action, ex ));
    }

    /**
     * The thrown SftpOperationException may itself throw a more specific exception from its
     * constructor, depending on the code.
     */
    private void checkError(int FtpStatusCode, String FtpStatusString) {
        if ( ftpTag.isStoponerror() )
            throw new SftpOperationException( this, ftpTag.getAction(), FtpStatusCode, FtpStatusString);
        else
            setSftpTagResult(false, FtpStatusCode, FtpStatusString);
    }


    /**
     * Gets a new FTP connection, or retrieves the connection specified by
     * <cfftp> Connection attribute from the page context
     * @return Connection specified by the connection attribute
     */
    private ChannelSftp getConnection() throws SftpOperationException  {
        ChannelSftp connSftp = null;
        String mConnectionName = ftpTag.getConnection();

        // An empty name is rejected at once. A null name means an unnamed, one-off connection that
        // is never stored.
        if ( mConnectionName != null && "".equals(mConnectionName) )
            throw new SftpInvalidConnectionException( this, mConnectionName );

        if ( mConnectionName != null ) {
            Object o = pageContext.findAttribute( mConnectionName );
            // A stored object of another type is tolerated only for the Open action; Open then
            // builds a fresh channel that replaces it.
            if ( o instanceof ChannelSftp )
                connSftp = (ChannelSftp)o;
	    else if (o != null && !"Open".equalsIgnoreCase(ftpTag.getAction()))
                throw new SftpInvalidConnectionException( this, mConnectionName );


            // A stored channel whose link dropped is discarded, so a new one is built under the
            // same name.
            if ( connSftp != null && !connSftp.isConnected() ){
				pageContext.removeAttribute( mConnectionName );
				connSftp = null;
			}

            if ( connSftp == null ) {
                // A new named connection needs a server, a username, and either a password or a
                // key.
                if ( ftpTag.getServer() == null || ftpTag.getUsername() == null || ( ftpTag.getPassword() == null && ftpTag.getKey() == null))
                    throw new SftpInvalidConnectionException( this, mConnectionName );
            }
        }

		if ( connSftp == null ) {
			Exception lastException = null;
			ProxyHTTP proxy = null;
			if (ftpTag.getProxyserver() != null) {
			   // host or host:port of an HTTP proxy, for this session alone
			   proxy = new ProxyHTTP(ftpTag.getProxyserver());
			}

			connSftp = new ChannelSftp();


			SftpUserInfo ui = new SftpUserInfo();
			Session session = null;
			try{
				String fingerPrint = null;
				session = jsch.getSession(ftpTag.getUsername(), ftpTag.getServer(), ftpTag.getPort());
			   session.setProxy(proxy);
			   // The user-info object needs the session and the expected fingerprint so that
			   // promptYesNo can check the host key while connect runs.
			   ui.setSession(session);
			   ui.setFingerPrint(ftpTag.getFingerPrint());
				if (ftpTag.getKey() != null){
					// Key-based login adds the identity to the shared JSch instance, and the
					// passphrase is kept for JSch to ask for.
					jsch.addIdentity(ftpTag.getKey(), ftpTag.getPassphrase());
					ui.setPassphrase(ftpTag.getPassphrase());
				}
			   ui.setPassword(ftpTag.getPassword());
			   session.setUserInfo(ui);
			   // The tag timeout is narrowed to int and used by JSch as milliseconds for socket
			   // reads; it later also bounds file transfers.
			   session.setTimeout((int)ftpTag.getTimeout());
            session.connect();
			// A second check after connect covers host keys that JSch accepted without calling
			// promptYesNo; the comparison lowercases the expected value only.
			if (ftpTag.getFingerPrint() != null && ftpTag.getFingerPrint().length() > 0) {
               fingerPrint =  session.getHostKey().getFingerPrint(jsch);
               if (!ftpTag.getFingerPrint().toLowerCase().equals(fingerPrint)) {
                  session.disconnect();
                  throw new SftpOperationException( this, ftpTag.getAction(),
				  							        SSH_MSG_USERAUTH_FAILURE, RB.getString(FtpTag.class, "FtpTag.FingerprintMismatch" ));
               }
            }
			   connSftp = (ChannelSftp) session.openChannel("sftp");
				connSftp.connect();
			}catch( JSchException e ) {
	             // Recording the exception makes the retry loop below skip, since there is nothing
	             // left to retry.
	             lastException = e;
				 if ((connSftp != null) && connSftp.isConnected()) {
                     connSftp.disconnect();
				 }
				 if (session != null) {
					 session.disconnect();
				 }
				 // A rejection from promptYesNo surfaces as a JSchException, so it is turned back
				 // into a fingerprint-mismatch error that is always thrown, whatever stoponerror
				 // says.
				 if (ui.isFingerPrintRejected()) {
					 throw new SftpOperationException( this, ftpTag.getAction(),
					 							        SSH_MSG_USERAUTH_FAILURE, RB.getString(FtpTag.class, "FtpTag.FingerprintMismatch" ));
				 }
	             checkError(e);
		    }

			if (lastException == null) {
				try {
					int retries = ftpTag.getRetrycount();
					// Retries apply only while the channel reports not connected. With retrycount
					// 3 and a channel that connects on the second try, connect runs twice and the
					// loop stops.
					while (retries-- > 0 && connSftp != null && !connSftp.isConnected()) {
						connSftp.connect();
					}
				}catch (Exception e ) {
					if (connSftp.isConnected()) {
						connSftp.disconnect();
					}
		
					if ( ftpTag.isStoponerror() ) {
						throw new SftpConnectionException( this, e );
					}
					setSftpTagResult( false, e);
				}
			}
       }


        // Only a named connection is stored in the page context, where later tags find it through
        // findAttribute.
        if ( mConnectionName != null  && connSftp != null)
            pageContext.setAttribute( mConnectionName, connSftp );

        return connSftp;
    }


    private boolean close( ChannelSftp connSftp ) throws IOException{
		if (connSftp.isConnected()) {
		  // The session is read before the channel is shut so that it can still be disconnected
		  // afterwards.
		  Session session = sessionOf(connSftp);
          connSftp.quit();
          connSftp.disconnect();
          if (session != null) {
				try{
					// Errors while dropping the session are ignored, so the success result below
					// is still written.
					session.disconnect();
			  	}catch (Exception ex) {
				}
		  }
        }
        if ( ftpTag.getConnection() != null )
            pageContext.removeAttribute( ftpTag.getConnection() );

		setSftpTagResult(true, SSH_MSG_REQUEST_SUCCESS,
			RB.getString( FtpTag.class, "FtpTag.sftpcloseconn") );
        return true;
    }


    /**
     * Sets the connection's current directory to the specified directory.
     * @param Directory a string containing the directory to CD to
     * @exception java.io.IOException
     * @return true/false
     */
    public boolean changeDir( String Directory ) throws IOException{

        boolean rc = true;
		try{
			// A relative path is resolved against the channel's current directory, and that
			// directory persists for later actions on the same connection.
			mConnection.cd(Directory);
		    setSftpTagResult(true, SSH_FX_OK,RB.getString( FtpTag.class, "FtpTag.sftpsuccess") );
		}catch( SftpException se  ) {
            rc = false;
            checkError( se.id, se.getMessage());
        }
        return rc;
    }


    /**
     * Creates a new directory with the specified directory name.
     * @param  Directory    The name of the directory to create.
     * @return  true if directory is created, false if creating of directory failed.
     * @see     SftpException
     */
    public boolean createDir( String Directory )  throws IOException{

        boolean rc = true;
		try{
			mConnection.mkdir(Directory);
		    setSftpTagResult(true, SSH_FX_OK, RB.getString( FtpTag.class, "FtpTag.sftpsuccess") );
		}catch( SftpException se  ) {
            rc = false;
            checkError( se.id, se.getMessage() );
        }
        return rc;
    }


    /**
     * Retrieves a list of the files and subdirectories in the current FTP
     * connection directory, and returns the information in the specified
     * query name.
     * @param  Directory  string containing a directory
     * @param  Name       Name of the query in which results are returned
     * @exception  java.io.IOException
     * @return true/false
     */
    public boolean listDir( final String Directory, final String Name )  throws IOException{

        boolean rc = true;
		
		try{
			// Lists the Directory argument, but the table's path columns are built from the tag's
			// directory attribute.
			Vector listing = listFiles(Directory);
			SftpTagTable results = new SftpTagTable( this );
			results.populate(listing,
							ftpTag.getDirectory(),
							ftpTag.getUsername(),
							ftpTag.getPassword(),
							sessionOf(mConnection).getHost(),
				ftpTag.getPort() );
			// The query table is stored under the given name, and the result struct under the
			// tag's result name.
			pageContext.setAttribute( Name, results );
			setSftpTagResult(true, SSH_FX_OK, RB.getString( FtpTag.class, "FtpTag.sftpsuccess") );
		}catch( SftpException se  ) {
            rc = false;
            checkError(se.id, se.getMessage() );
        }
        return rc;
    }

    /**
     * Removes a directory from the current FTP connection.
     * @exception java.io.IOException
     * @return true/false
     */

	public boolean removeDir(String Directory) throws java.io.IOException{

		boolean rc = true;
		try{
			mConnection.rmdir(Directory);
			setSftpTagResult(true,SSH_FX_OK,RB.getString( FtpTag.class, "FtpTag.sftpsuccess") );
		}catch( SftpException se  ) {
			rc = false;
			checkError( se.id, se.getMessage() );
		}
		return rc;
   }


    /**
     * Retrieves a local copy of a file from the current server connection
     * @exception java.io.IOException
     * @return true/false
     */
    public boolean getFile() throws IOException {

	  boolean rc = true;

    SftpTagProgressMonitor mon = new SftpTagProgressMonitor();
	String localFilePath = Utils.getFileFullPath( ftpTag.getLocalfile(), pageContext );
	  
		File f = new File( localFilePath );
        // A local file that already exists is reported with code 18 without contacting the server;
        // false is returned only when stoponerror is off.
        if ( f.exists() && ftpTag.isFailifexists() ){
            checkError( 18, RB.getString( FtpTag.class, "FtpTag.LocalfileExists", ftpTag.getLocalfile() ));
            return false;
        }

		try{
  
        // The deadline is now plus the session timeout in milliseconds, so a timeout of 30000 lets
        // the transfer run for 30 seconds from this point.
        if(sessionOf(mConnection).getTimeout()>0){
            mon.setTimeOut(System.currentTimeMillis()+sessionOf(mConnection).getTimeout());
         }
			// The remote name is trimmed and passed through FtpTag.adjustCharset, and the local
			// path is trimmed.
			mConnection.get(FtpTag.adjustCharset(ftpTag.getRemotefile().trim()), localFilePath.trim(),mon);
			setSftpTagResult(true, SSH_FX_OK,RB.getString( FtpTag.class, "FtpTag.sftpsuccess") );
    }catch( SftpException se  ) {
		   rc = false;
		   checkError( se.id, se.getMessage() );
	   }finally {
        // This runs in finally, so a timed-out transfer always ends in an IOException, replacing
        // any return value.
        if(mon.timedOut){
            throw new IOException ("getFile operation exceeded TIMEOUT");
         }
	   }

	   return rc;
    }


    /**
     * Sends a local file to the current FTP server connection
     * @exception java.io.IOException
     * @return true/false
     */
    public boolean putFile() throws IOException{

        boolean rc = true;
        SftpTagProgressMonitor mon = new SftpTagProgressMonitor();

		try{
            if(sessionOf(mConnection).getTimeout()>0){
               mon.setTimeOut(System.currentTimeMillis()+sessionOf(mConnection).getTimeout());
		  	}
   			// OVERWRITE mode replaces an existing remote file; there is no fail-if-exists check
   			// for uploads.
   			mConnection.put(Utils.getFileFullPath( ftpTag.getLocalfile(), pageContext ).trim(), FtpTag.adjustCharset(ftpTag.getRemotefile().trim()),mon,ChannelSftp.OVERWRITE);
			setSftpTagResult(true, SSH_FX_OK,RB.getString( FtpTag.class, "FtpTag.sftpsuccess") );
		}catch( SftpException se  ) {
            rc = false;
            checkError( se.id, se.getMessage() );
        }finally {
            // As in getFile, a timeout is turned into an IOException after any result has been
            // written.
            if(mon.timedOut){
               throw new IOException ("putFile operation exceeded TIMEOUT");
			} 
		}

       return rc;
    }

    /**
     * Renames an existing file or directory on an FTP server.
     * @param  ExistingName string containing name of the file to rename on the FTP server
     * @param  NewName      string containing new name of the file
     * @exception java.io.IOException
     * @return true/false
     */
    public boolean rename( String ExistingName, String NewName )  throws IOException{

        boolean rc = true;

		try{
			mConnection.rename(ExistingName, NewName );
		    setSftpTagResult(true, SSH_FX_OK,RB.getString( FtpTag.class, "FtpTag.sftpsuccess") );
		}catch( SftpException  se ) {
            rc = false;
            checkError( se.id, se.getMessage() );
        }
        return rc;
    }



    /**
     * Removes a file from the current FTP connection
     * @param  item    a string containing the file to remove
     * @exception  java.io.IOException
     * @return         true/false
     */
    public boolean remove( String item )  throws IOException{

        boolean rc = true;
		try{
			mConnection.rm(item);
		    setSftpTagResult(true, SSH_FX_OK,RB.getString( FtpTag.class, "FtpTag.sftpsuccess") );
		}catch( SftpException se  ) {
            rc = false;
            checkError( se.id, se.getMessage() );
			// Even when stoponerror is off and the failure was only recorded, the caller still
			// gets an IOException.
			throw new IOException(se.getMessage());
        }

        return rc;
    }


    /**
     * Gets the current directory on an FTP server
     * @exception java.io.IOException
     * @return true/false
     */
    public boolean getCurrentDir() throws IOException {

		// pwd failures come through as IOException and are not routed through checkError.
		setSftpTagResult(pwd());
        return true;
    }


    /**
     * Gets the absolute URL for the current directory on a specified FTP server
     * connection
     * @exception java.io.IOException
     * @return true/false
     * @see mConnection
     */
    public boolean getCurrentURL() throws IOException {

        boolean rc = true;
        StringBuffer buf = new StringBuffer( "ftp://" );
        buf.append( sessionOf(mConnection).getHost() );
		String dir = pwd();
        if ( !dir.startsWith("/") )
            buf.append( "/" );
        buf.append( dir );
        setSftpTagResult( buf.toString() );
        return rc;
    }


     /**
     * Checks whether the specified directory exists on the current FTP server connection.
     * @param  Directory    Name of the directory to check for.
     * @exception java.io.IOException
     * @return true/false
     */
    public boolean existsDir( String Directory ) throws IOException {
		// The current directory is saved first because the test is done by changing into the
		// target, which must be undone.
		String currentDir = pwd();
		boolean rc = true;
		try{
			mConnection.cd(Directory);
			setSftpTagResult(true);
		}catch( SftpException se  ) {
			rc = false;
			// A missing directory is an ordinary "false" answer and never throws, even with
			// stoponerror set.
			if (se.id == ChannelSftp.SSH_FX_NO_SUCH_FILE)
				setSftpTagResult(false, se.id, se.getMessage());
			else
				checkError( se.id, se.getMessage());
		}finally {
			try{
				// Restores the saved directory whether or not the test succeeded; a failure here
				// is ignored.
				mConnection.cd(currentDir);
			}catch(SftpException sexc){
			}
		}
		return rc;
   }

    /**
     * Checks whether the specified file exists on the current FTP server connection.
     * @param  RemoteFile    Name of the file to check for. Can be a wild card.
     * @exception java.io.IOException
     * @return true/false
     * @see #listFiles
     */
    public boolean existsFile( final String RemoteFile ) throws IOException {

        boolean rc = true;
        String ReturnValue = "False";
        Vector files = null;
		try{
			files = listFiles(RemoteFile);
		}catch( SftpException se  ) {
            // A missing path counts as "not found". Any other error goes to checkError, and the
            // result is then overwritten below unless checkError threw.
            if (se.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                rc = false;
                checkError( se.id, se.getMessage());
            }
        }

        // Any match at all, including a wildcard matching several entries, gives "True".
        if (files != null && files.size() > 0)
            ReturnValue = "True";

        setSftpTagResult( ReturnValue );
        return rc;
    }



    /**
     * Gets a list of files or subdirectories on an FTP server
     * @param  RemoteFile    Name of the file to get list of. Can be a wild card or a directory.
     * @exception SftpException
     * @return Vector of ChannelSftp.LsEntry entries
     */
    private Vector listFiles( final String RemoteFile ) throws SftpException {
		// ls accepts wildcards and returns ChannelSftp.LsEntry objects.
		return mConnection.ls(RemoteFile);
    }

    // getSession() and pwd() throw JSch's checked exceptions; they reach the tag as IOException
    private static Session sessionOf( ChannelSftp channel ) throws IOException {
        try { return channel.getSession(); } catch( JSchException e ) { throw new IOException( e.getMessage(), e ); }
    }

    private String pwd() throws IOException {
        try { return mConnection.pwd(); } catch( SftpException e ) { throw new IOException( e.getMessage(), e ); }
    }


    /**
     * sets current ftp action
     * @param tag    current cfftp tag
     */
    public void setFtptag(FtpTag tag) {
      this.ftpTag = tag;
    }


   public boolean site(String param) throws IOException {
      // These FTP-only commands have no SFTP equivalent and always throw, naming the current
      // action.
      throw new SftpNotSupportedException( this, ftpTag.getAction() );
   }

   public boolean quote(String param) throws IOException {
      throw new SftpNotSupportedException( this, ftpTag.getAction() );
   }

   public boolean acct(String param) throws IOException {
      throw new SftpNotSupportedException( this, ftpTag.getAction() );
   }

   public boolean allo(int param) throws IOException {
      throw new SftpNotSupportedException( this, ftpTag.getAction() );
   }

   public void setBufferSize(int param) throws IOException {
      // Fixed action name, since buffer size is not a tag action.
      throw new SftpNotSupportedException( this, "setBufferSize" );
   }


   public static class SftpInvalidConnectionException extends ApplicationException {
         private final SftpHandler handler;

         SftpInvalidConnectionException( SftpHandler handler, String connSftp ) {
            this.handler = handler;
            // The name is wrapped in double quotes for display in the error text.
            ConnectionName = "\"" + connSftp + "\"";
         }
         public String ConnectionName;
   }

  public static class SftpOperationFNFException extends ApplicationException {
	  private final SftpHandler handler;

         SftpOperationFNFException(SftpHandler handler,
				 String action,
	                  String strFileName) {
            this.handler = handler;
            Action = action;
	         fileName = strFileName;
         }
         public String Action;
	  public String fileName;
   }

  public static class SftpOperationBadPathException extends ApplicationException {
    	  private final SftpHandler handler;

         SftpOperationBadPathException(SftpHandler handler,
	                           String action,
	                           String cause) {
            this.handler = handler;
            Action = action;
	         Cause = cause;
         }
         public String Action;
	  public String Cause;
   }


   public static class SftpOperationException extends ApplicationException {
      private final SftpHandler handler;

      SftpOperationException(SftpHandler handler,
	                           String action,
	                           int code,
	                           String cause) {
         this.handler = handler;
         // Defaults to 4, and only the default branch below replaces it with the actual code.
         ErrorCode = 4;
         Action = action;
		 switch (code) {
				// A missing file is rethrown from the constructor as SftpOperationFNFException.
				// The reported name is chosen by action: the item for Remove, the remote file for
				// PutFile, getFile and ExistsFile, and the existing name for Rename.
				case ChannelSftp.SSH_FX_NO_SUCH_FILE:
					String fileName    = "";
					if ("Remove".equalsIgnoreCase(action)) {
						fileName = handler.ftpTag.getItem();
					}
					if ("PutFile".equalsIgnoreCase(action)) {
						fileName = handler.ftpTag.getRemotefile();
					}
					if ("getFile".equalsIgnoreCase(action)) {
						fileName = handler.ftpTag.getRemotefile();
					}
					if ("ExistsFile".equalsIgnoreCase(action)) {
						fileName = handler.ftpTag.getRemotefile();
					}
					if ("Rename".equalsIgnoreCase(action)) {
						fileName = handler.ftpTag.getExisting();
					}
					// If no action above set a name it is still empty, so the tag's directory is
					// reported instead.
					if ("".equalsIgnoreCase(fileName)) {
						fileName = handler.ftpTag.getDirectory();
					}
					throw new SftpOperationFNFException(handler, action, fileName) ;
                case SSH_FX_FAILURE:
			        // The generic failure code is reported as a bad path and carries the server's
			        // message as its cause.
			        throw new SftpOperationBadPathException(handler, action, cause);
			    default:
		    	    Cause = cause;	
                    ErrorCode = code;
						  break;
         }
      }


      SftpOperationException(SftpHandler handler,
	                           String action,
	                           Throwable ex) {
         super(ex);
         this.handler = handler;
         ErrorCode = 4;
         Action = action;
         // Used for I/O failures, so the wrapped exception's message becomes the cause and
         // ErrorCode stays 4.
         Cause = ex.getLocalizedMessage();
      }
      public String Action;
      public int ErrorCode;
      public String Cause;
   }

   public static class SftpConnectionException extends ApplicationException {
      private final SftpHandler handler;

      SftpConnectionException( SftpHandler handler, Throwable ex ) {
         super( ex );
         this.handler = handler;
         // The cause is taken from the wrapped exception's localized message.
         Cause = ex.getLocalizedMessage();
      }
      public String Cause;
   }

   public static class SftpNotSupportedException extends ApplicationException {
      private final SftpHandler handler;

      SftpNotSupportedException( SftpHandler handler, String action ) {
         this.handler = handler;
         Action = action;
      }
      public String Action;
   }

   static class SftpTagTable extends QueryTable {
      private final SftpHandler handler;

      SftpTagTable( SftpHandler handler ) {
         this.handler = handler;
      }

      public void populate( Vector listing,
	                        String workingDir,
			                String username,
							String password,
							String server,
                            int port) {
         // Column layout comes from FtpTagTableMetaData, and every row below fills index 0 to 7 in
         // that order.
         meta = new FtpTagTableMetaData();
         col_count  = meta.getColumnCount();
         col_names  = meta.getColumnLabels();

         // A null listing leaves an empty table with columns but no rows.
         if( listing == null )
         {
            row_count = 0;
            return;
         }

         // A trailing slash is added so that path joins work. Working dir "/data" and name "a.txt"
         // give "/data/a.txt", and with server h the URL column gets "h/data/a.txt".
         if( !workingDir.endsWith( "/" ) )  workingDir += "/";
		 Enumeration entries =  listing.elements();

		 while (entries.hasMoreElements()) {

		 	ChannelSftp.LsEntry entry    = ((ChannelSftp.LsEntry)entries.nextElement());
            SftpATTRS attrs = entry.getAttrs();

            String fn = entry.getFilename();
            // The listing includes the self and parent entries, which are left out of the table.
            if (fn.equals(".") || fn.equals("..")) // Skip "." and ".."
                continue;

             Object[] col_data = new Object[ col_count ];
             col_data[ 0 ] = fn;
             col_data[ 1 ] = workingDir + fn;
             col_data[ 2 ] = server + workingDir + fn;

             // Directories report length 0 whatever size the server gives.
             if ( attrs.isDir() )
                col_data[ 3 ] = new Long( 0 );
             else
                col_data[ 3 ] = new Long( attrs.getSize() );

              // The modification time is in seconds and is multiplied by 1000 for Date, giving
              // text shaped like {ts 'yyyy-MM-dd HH:mm:ss'} in the server JVM's time zone.
              synchronized (fmtDate) { col_data[ 4 ] = fmtDate.format( new Date(attrs.getMTime()*1000L) ); }
  	          col_data[ 5 ] = "";
              col_data[ 6 ] = attrs.isDir() ? "YES" : "NO";
              col_data[ 7 ] = "not currently supported";

              this.addRow( col_data );
         }
      }
   }


   /**
    * Inner class, so each transfer gets its own monitor, and its timedOut flag is read back after
    * the transfer returns.
    */
   class SftpTagProgressMonitor implements SftpProgressMonitor {
        @Override
      public void init(int op, String src, String dest, long max) {  
      }

	    /**
	     * Long.MAX_VALUE means no deadline unless setTimeOut is called.
	     */
	    long endTime = Long.MAX_VALUE  ;
        boolean timedOut = false ;

        public void setTimeOut(long e){
            endTime = e;
        }

		@Override
        public boolean count(long count){
          // Checked on each progress callback, so a stalled transfer that makes no callbacks is
          // not cut off by this check.
          if ( System.currentTimeMillis() > endTime ){
              timedOut = true;
              // Returning false makes JSch stop the transfer.
              return false;  // abort
           } 
           return true;
      	}

        @Override
         public void end(){

        }
  	}


    /**
     * Supplies login secrets to JSch and decides whether to accept the host key, using the jsch
     * field of the enclosing handler.
     */
    class SftpUserInfo implements UserInfo {

		private String passwd = null;
		private String passphrase = null;
		private String expectedFingerPrint = null;
		private Session session = null;
		private boolean fingerPrintRejected = false;

		void setPassword(String p){
			passwd = p;
		}
        public String getPassword(){
			return passwd;
		}

		void setFingerPrint(String f){
			expectedFingerPrint = f;
		}

		void setSession(Session s){
			session = s;
		}

		boolean isFingerPrintRejected(){
			return fingerPrintRejected;
		}

        /**
         * JSch calls this to ask whether to trust a host key. With no expected fingerprint every
         * key is accepted; otherwise only a key whose fingerprint equals the lowercased expected
         * value is accepted.
         */
        public boolean promptYesNo(String question){
			if (expectedFingerPrint == null || expectedFingerPrint.length() == 0) {
				return true;
			}
			HostKey hostKey = (session == null) ? null : session.getHostKey();
			if (hostKey != null && expectedFingerPrint.toLowerCase().equals(hostKey.getFingerPrint(jsch))) {
				return true;
			}
			// Recorded so getConnection can report a fingerprint mismatch instead of a generic
			// connect error.
			fingerPrintRejected = true;
			return false;
		}

		public void setPassphrase(String p){
			passphrase = p;
		}

        public String getPassphrase(){
			return passphrase;
		}

		/**
		 * Always agrees to prompts, so JSch uses the stored passphrase or password.
		 */
		public boolean promptPassphrase(String message){
			return true;
		}

        public boolean promptPassword(String message){
			return true;
		}

        /**
         * Server messages are discarded.
         */
        public void    showMessage(String message){
		}
 	}
}
