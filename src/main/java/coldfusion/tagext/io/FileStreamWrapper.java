/*
 * Keeps one file open in one of four modes for a script, offering line reads, chunk reads, writes
 * and metadata for dumps. The constructor normalizes the mode, checks the file with validate, and
 * opens exactly one of reader, inputStream or outputStream. Every later call checks mode and then
 * ensureOpen, so the stream it uses is always the one that was opened. Reads report end of data by
 * throwing FileUtils.EndOfFileException instead of returning null or -1. After close, reads,
 * writes and isEndOfFile throw FileClosedException, and finalize closes a wrapper that was never
 * closed.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.util.CFDumpable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class FileStreamWrapper implements CFDumpable
{	
	/**
	 * Size of the reusable charBuf and byteBuf. Reads of up to this many units reuse them, and
	 * larger reads allocate a fresh array on every call.
	 */
	private static final int DEFAULT_BUFF_SIZE = 2048;
	public static final String READ              = "read";
	public static final String READ_BINARY       = "readbinary";
	public static final String WRITE             = "write";
	public static final String APPEND            = "append";
	
	private File file;
	private String mode;
	private String charset;
	
	private BufferedReader reader;
	private InputStream inputStream;
	private FileOutputStream outputStream;
	
	private char[] charBuf;
	private byte[] byteBuf;
	
	private boolean closed;
	
	public FileStreamWrapper(String file, String mode, String charset)
	{
		this(new File(file), mode, charset);
	}
	
	public FileStreamWrapper(File file, String mode, String charset)
	{
		this.file    = file;
		this.charset = charset;
	
		// The mode is trimmed and lowercased before validate and before the open branch, so " Read
		// " is treated as READ. The mode must not be null.
		mode = mode.trim().toLowerCase();
		this.mode = mode;
		validate();
		
		try
		{
			if       (mode.equals(READ))      {
				// If wrapping the stream in a reader fails, for example because the charset is
				// unknown and raises UnsupportedEncodingException, the stream is closed here by
				// hand, since no field holds it yet.
				FileInputStream in = new FileInputStream(file);
				try
				{
					reader   = new BufferedReader(new InputStreamReader(in,  charset));
				}
				catch(IOException e)
				{
					in.close();
					throw e;
				}
				charBuf  = new char[ DEFAULT_BUFF_SIZE ];
			}
			else if  (mode.equals(READ_BINARY))   { 
				inputStream  = new BufferedInputStream(new FileInputStream(file));
				byteBuf  = new byte[ DEFAULT_BUFF_SIZE ];
			}
			else if  (mode.equals(WRITE))      outputStream  = new FileOutputStream(file); 
			else if  (mode.equals(APPEND))     outputStream  = new FileOutputStream(file,true); 
			else
				throw new InvalidModeException(mode);
		}		
		catch(IOException e)
		{
			// Any IOException from opening, including the one rethrown above, surfaces as
			// GeneralIOException tagged "fileopen".
			throw new GeneralIOException("fileopen",e);
		}
	}

	// File should exist and be free of the problems such as ReadOnly flag set etc
	private void validate() 
	{
		// Read modes need an existing, readable file that is not a directory. Write modes only
		// need the parent directory to exist and, if the file already exists, for it to be
		// writable. An unknown mode passes through unchecked and is rejected by the constructor
		// afterwards.
		if       (mode.equals(READ)  || mode.equals(READ_BINARY))   {
			if ( !file.exists() )
				throw new FileUtils.FileNotFoundException(file.getAbsolutePath());
			else if ( file.isDirectory() || !file.canRead() )
				throw new FileUtils.InvalidFileException(file.getAbsolutePath());
		}
		else if  (mode.equals(WRITE) || mode.equals(APPEND)) {
			File parent = file.getParentFile();
			if ( parent != null && !parent.exists() )
				throw new FileUtils.FileNotFoundException(parent.getAbsolutePath());
			else if ( file.exists() && !file.canWrite() )
				throw new FileUtils.InvalidFileException(file.getAbsolutePath());
		}
	}

	public String readLine() 
	{
		// Only READ supports line reads. The mode is checked before ensureOpen, so a wrong mode on
		// a closed wrapper reports the mode error.
		if ( !mode.equals(READ) )
			throw new InvalidFileOperationException("readline",mode);
		ensureOpen();
		try
		{
			String line = reader.readLine();
			// BufferedReader returns null at end of input, and this is turned into
			// EndOfFileException, so callers loop until the exception is thrown.
			if ( line == null ) throw new FileUtils.EndOfFileException();
			return line;
		}
		catch(IOException e)
		{
			throw new GeneralIOException("readline",e);
		}
	}
	/**
	 * Sizes of zero or below are rejected before any mode check. READ then returns a String and
	 * READ_BINARY returns a byte[].
	 */
	public Object read(int size) 
	{
		if ( size <= 0 )
			throw new IllegalBufferSizeException(size);
		if       (mode.equals(READ))         return readChars(size);
		else if  (mode.equals(READ_BINARY))  return readBytes(size);
		else
			throw new InvalidFileOperationException("read",mode);
	}
	private String readChars(int size)
	{
		ensureOpen();
		
		// Example: read(100) fills the shared 2048-char buffer, while read(5000) allocates a
		// 5000-char array. The result may be shorter than size, because one read call can return
		// fewer characters.
		char[] buff = ( size <= DEFAULT_BUFF_SIZE ? charBuf : new char[ size ] );
		
		try
		{
			int read = reader.read( buff, 0, size);
			if ( read == -1 ) throw new FileUtils.EndOfFileException();
			// The String copies the characters, so reusing charBuf on the next call does not
			// change earlier results.
			return new String(buff,0,read);
		}
		catch(IOException e)
		{
			throw new GeneralIOException("read",e);
		}
	}
	private byte[] readBytes(int size)
	{
		ensureOpen();
		
		byte[] buff = ( size <= DEFAULT_BUFF_SIZE ? byteBuf : new byte[ size ] );
		
		try
		{
			int  read = inputStream.read( buff, 0, size);
			
			if ( read == -1 ) throw new  FileUtils.EndOfFileException();
			
			// The data is copied into an array of exactly the bytes read, so callers never see
			// stale bytes from the shared byteBuf. For example, 300 bytes read with size 2048
			// yields a 300-byte array.
			byte[] returnBytes = new byte[read];
			System.arraycopy(buff,0,returnBytes,0,read);
			return returnBytes;
		}
		catch(IOException e)
		{
			throw new GeneralIOException("read",e);
		}
	}
	
	/**
	 * Peeks at one unit: mark, read, then reset if data remains, so the next read still sees that
	 * unit. In write or append mode no peek happens and the result is false.
	 */
	public boolean isEndOfFile() 
	{
		ensureOpen();
		try
		{
			if       (mode.equals(READ))
			{
				reader.mark(1024);
				int read = reader.read();
				if (read == -1) return true;
				reader.reset();
				return false;
			}
			else if  (mode.equals(READ_BINARY))
			{
				inputStream.mark(1024);
				int read = inputStream.read();
				if (read != -1 )
					inputStream.reset();
				else
					return true;
			}
		}
		catch(IOException e)
		{
			throw new GeneralIOException("isEndOfFile",e);
		}
		
		return false;
	}
	
	/**
	 * Byte arrays are written as they are. Anything else is converted to a string and encoded with
	 * the charset given at construction, so that charset must be non-null here.
	 */
	public void write(Object content) 
	{
		if ( !mode.equals(WRITE) && !mode.equals(APPEND)) 
			throw new InvalidFileOperationException("write",mode);
		ensureOpen();
		try
		{
			byte[] bytes;
			if ( content instanceof byte[] )
				bytes = (byte[])content;
			else		
				bytes = Cast._String(content).getBytes( charset);

			outputStream.write(bytes, 0, bytes.length);		
		}
		catch(IOException e)
		{
			throw new GeneralIOException("write",e);
		}
	}
	
	private void ensureOpen() 
	{
		if ( closed ) throw new FileClosedException();
	}
	
	/**
	 * Closes the one stream that matches the mode. closed is set only after a successful close, so
	 * if close throws, the wrapper still reports "open".
	 */
	public void close() 
	{
		try
		{
			if       (mode.equals(READ))       reader.close();
			else if  (mode.equals(READ_BINARY)) inputStream.close();
			else                                   outputStream.close();
		}
		catch(IOException e)
		{
			throw new GeneralIOException("close",e);
		}

		closed = true;
	}
	
	public String getLabel() { return  "File : " + file.getName(); }

	public Object getMetadata() 
	{
		Struct map = new Struct();
		map.put("name",         file.getName() );
		map.put("path",         file.getAbsolutePath() );
		// The size is stored as a string. getSize first syncs a still-open output stream, so bytes
		// written so far are counted.
		map.put("size",         String.valueOf(getSize()) );
		map.put("lastmodified", getLastmodified());
		map.put("mode",			mode);
		map.put("status",		getStatus());

		return map;
	}
	
	public long getSize() { 
		try{
		    // Forces buffered writes to disk so that file.length reflects them. Sync failures are
		    // ignored and the length on disk is returned anyway.
		    if(( outputStream != null ) && !closed) outputStream.getFD().sync();			
		}catch(IOException e){}
		return file.length();
	}
	public Date getLastmodified() { return new OleDateTime(file.lastModified()); }
	
	public String getFilename() { return file.getName(); }
	public String getFilepath() { return file.getAbsolutePath(); }
	public String getMode()     { return mode;                   }
	public String getStatus()   { return closed? "closed": "open" ;}
	
	public static class InvalidModeException  extends ApplicationException
	{
		public String mode; 
		
		public InvalidModeException (String mode)
		{
			this.mode = mode;
		}
	}
	
	public static class IllegalBufferSizeException  extends ApplicationException
	{
		public int size;
		
		public IllegalBufferSizeException (int size)
		{
			this.size = size;
		}
	}
	
	public static class InvalidFileOperationException  extends ApplicationException
	{
		public String operation;
		public String mode; 
		
		public InvalidFileOperationException (String operation, String mode)
		{
			this.operation = operation;
			this.mode      = mode;
		}
	}
	
	public static class GeneralIOException  extends ApplicationException
	{
		public String    operation;
		
		public GeneralIOException (String operation, IOException e)
		{
			super(e);
			this.operation = operation;
		}
	}
	
	public static class FileClosedException  extends ApplicationException
	{
	}	
	
	/**
	 * Closes the stream when the object is collected without an explicit close. Any error during
	 * that close is swallowed.
	 */
	protected void finalize() throws Throwable 
	{
		// Cleanup - lets make sure we close ...
        try 
        {
        	if ( ! closed ) close();
        }
        catch(Throwable ignore) {}
        
		super.finalize();
	}	
}
