/*
 * Hands out increasing client ids, reserving them in blocks of 100 whose upper bound is written to
 * client.properties under the lib directory of the runtime root. GetClientId serves ids from
 * memory until the block is used up, then GetIDBlockFromFile reads the last stored value, reserves
 * the next block and writes its end back. save writes the current next id, using a file lock when
 * the runtime enables locking, so that a later start resumes from there.
 */
package coldfusion.runtime;

import coldfusion.log.CFLogs;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.FileLock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

class ClientIDHelper {
	
	private String mPath;
	private Properties mClientProp;
	/**
	 * End of the current block; starting equal to mID (both 0) forces the first GetClientId call
	 * to read the file.
	 */
	private int mNextIDBlock = 0;
	private int mID = 0;
    private boolean isFileLock;
	
    private static String CLIENT_PROPERTIES = "client.properties";
    private static String PROPERTY_NAME = "LastID";
	private static int BLOCK_SIZE = 100;
	
	public ClientIDHelper(){
		mClientProp = new Properties();
		RuntimeService runtime = ServiceFactory.getRuntimeService();
		mPath = new StringBuffer().append(runtime.getRootDir())
					.append(File.separatorChar).append("lib").toString();
		isFileLock = runtime.isFileLockEnabled();
	}
	
	/**
	 * Creates the file with LastID=0 on first use so that loading always finds a file.
	 */
	private synchronized FileInputStream getInputStream() throws IOException{
		File file = new File (mPath, CLIENT_PROPERTIES);
		if (!file.exists())
		{
			CFLogs.SERVER_LOG.info(new StringBuffer().append("Initialize ").append(CLIENT_PROPERTIES).append(" file").toString());
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				mClientProp.setProperty(PROPERTY_NAME, "0");
				mClientProp.store(fos, "client id file");
			} finally {
				fos.close();
			}
		}
		return new FileInputStream(file);
	}
		
	private synchronized void storeClientID(int id)throws IOException{
		File file = new File (mPath, CLIENT_PROPERTIES);
		FileOutputStream fos = new FileOutputStream(file);
		try {
			// The int id is written via Long.toString, which gives the same digits.
			mClientProp.setProperty(PROPERTY_NAME, Long.toString(id));
			mClientProp.store(fos, "ClientID Sequence");
		} finally {
			fos.close();
		}
	}
	
	//reserves the next block of ids and records its end in the file
	private synchronized void GetIDBlockFromFile() throws IOException{
		FileInputStream fis = null;
		
		fis = getInputStream();
		try {
			mClientProp.clear();
			mClientProp.load(fis);
		} finally {
			fis.close();
		}
		String result = mClientProp.getProperty(PROPERTY_NAME);
		try
		{
			// A missing LastID property makes parseInt fail, which falls back to the in-memory
			// block end.
			mID = Integer.parseInt(result);
		}
		catch(NumberFormatException e)
		{
			String msg = new StringBuffer().append("ClientIDHelper.GetIDBlockFromFile() error: ")
				.append(CLIENT_PROPERTIES).append(" file exists but has zero length.").toString();
			CFLogs.SERVER_LOG.error( msg );
			mID = mNextIDBlock;
		}
	
		// Wraps to 0 near the int limit so mID + BLOCK_SIZE cannot overflow.
		if (mID > Integer.MAX_VALUE - BLOCK_SIZE)
		   mID = 0;
		   
		// For example, with LastID=300 this reserves ids 300 to 399 and stores 400 before any of
		// them are handed out.
		mNextIDBlock = mID + BLOCK_SIZE;
		storeClientID(mNextIDBlock);
	}
	
	public synchronized int GetClientId(){
		try{
			// Only reads the file once the in-memory block is exhausted; on an IOException the id
			// is still returned from the current counters.
			if (mID >= mNextIDBlock)
				GetIDBlockFromFile();
				
		} catch (IOException e)
			{
				CFLogs.SERVER_LOG.error(new StringBuffer().append("GetClientID: ").append(e).toString());
			}
		return mID++;
	}
	

	/**
	 * Stores the current next id rather than the block end, so ids reserved but not yet handed out
	 * can be issued again later.
	 */
	public void save(){
		try{
            if(!isFileLock){
			 storeClientID(mID);
            }else{
             storeClientIDWithLock(mID);
            }   
		} catch (IOException e)
			{
				CFLogs.SERVER_LOG.error(new StringBuffer().append("GetClientID: ").append(e).toString());
			}
	}
    
    public  void storeClientIDWithLock(int id)throws IOException 
    {
        // The lock covers only the write; reading the block in GetIDBlockFromFile does not take
        // it.
        FileLock fileLock = new FileLock(mPath, CLIENT_PROPERTIES);
        try {
            fileLock.obtain();
            storeClientID(id);
        }finally {
            fileLock.release();
        }
        
    }
	
}
