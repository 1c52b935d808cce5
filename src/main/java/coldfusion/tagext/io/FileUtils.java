/*
 * Static helpers behind the file tag: copy, move, delete, whole-file text and binary reads and
 * writes, attribute and permission changes, timestamps and metadata, plus the exceptions they
 * raise. copy and move both use determineDest to turn a destination that is a directory or a bare
 * name into a concrete target file. move falls back to copyFile when renaming fails. Permission
 * and attribute changes run the platform's chmod or attrib command inside a privileged action
 * through exec. DEFAULT_CHARSET is computed once and used wherever a caller passes no charset.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.runtime.locale.CFLocaleBase;
import coldfusion.server.RuntimeService;
import coldfusion.server.SystemInfo;
import coldfusion.tagext.InvalidTagAttributeException;
import coldfusion.util.BOMReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharConversionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class FileUtils
{
	private static final int COPY_BUFFER_LENGTH = 8192;
	/**
	 * Read from the runtime service once, when the class loads, so later changes to the runtime
	 * charset are not picked up. The runtime value must be set before this class is first used.
	 */
	public  static final String DEFAULT_CHARSET = getDefaultCharset();

	public static void copy( String source, String destination )
	{
		// The path strings are compared ignoring case. So "A.txt" to "a.txt" is refused even on
		// case-sensitive file systems, while two spellings of the same file are caught in copyFile.
		if ( source.equalsIgnoreCase(destination) )
			throw new FileTag.SourceEqualsDestinationException(source);		
		try 
		{
			copyFile(source, destination);
		}
		catch ( IOException e )
		{
			throw new FileCopyException(source, destination,e);
		}
	}
	public static void move( String source, String destination )
	{
		File s = new File( source );
		File d = new File( destination );

		// The read-only and existence checks run before any rename, so a refused move leaves both
		// paths untouched.
		if (DirFileUtils.isReadOnly(d)) {
			throw new FileTag.DirFileIsReadOnlyException(d.getAbsolutePath(), "Move", "Destination");
		}
		File new_file = determineDest( destination, s.getParent(), s.getName() );
		if ( !s.exists() ) 
			throw new FileTag.InvalidSourceException(source);
		if ( d.exists() && !d.canWrite() ) 
			throw new FileTag.InvalidDestinationException(destination);
		// Paths that differ only in case skip the whole move. Otherwise a plain rename is tried
		// first. If it fails, any existing target is deleted and the rename retried, so moving
		// onto an existing file replaces it.
		if ( !source.equalsIgnoreCase(destination) 
		    && 
		     !s.renameTo( new_file ) 
	       ) 	    
		{
			new_file.delete();
			if ( !s.renameTo( new_file ) )
			{	// We could be moving across filesystems ....
				// Desperate move -  but we never delete the original till the operation is a 
				// complete success
				
				try 
				{
					// Try to copy using java.io API
					copyFile(s.getCanonicalPath(), new_file.getCanonicalPath() );
					// If we are here the copy was success so delete the file.
					s.delete();			
				}
				catch ( IOException e )
				{
					throw new FileTag.MultipleFileOperationException("moving a file to another filesystem ",e,source,destination);
				}
			}
		}
	}

	public static void delete( String file )
	{
		File f = new File(file);
		// A missing file and a read-only file get their own exceptions. A false return from
		// File.delete for any other reason becomes CouldNotDeleteFileException.
		if ( !f.exists() ) throw new FileDoesNotExistException("delete",file);
		
		if (!f.canWrite()) {
			throw new FileTag.DirFileIsReadOnlyException(f.getAbsolutePath(), "Delete", "Source");
		}
		
		if ( !f.delete() )
			throw new CouldNotDeleteFileException(file);
	}
	
	public static String readFile(String file, String charset) 
	{
		char[] buf = new char[ 1024 ];
		
		File f = new File(file);
		// The byte length is only a starting capacity. The buffer grows if decoding yields more
		// characters than that.
		StringBuffer buffer = new StringBuffer((int)f.length());
		Reader in = null;
		
		try
		{	
			// With no charset, DEFAULT_CHARSET is used. An explicit charset goes through the same
			// BOMReader with a different flag.
			if (charset == null)
			{
				in = new BOMReader(new BufferedInputStream(new FileInputStream(file)), DEFAULT_CHARSET, true);
			}
			else
			{	
				in = new BOMReader(new BufferedInputStream(new FileInputStream(file)), charset, false);
	   		}
		
			int count;
			while ((count = in.read(buf)) != -1)
			{
				buffer.append(buf, 0, count);
			}
		}
		catch ( CharConversionException cce )
		{
			// Decoding errors are reported apart from other I/O failures. The charset in the
			// exception is the caller's value, which is null when the default was used.
			throw new FileCharConversionException(file,charset);
		}
		catch ( IOException ioe )
		{
			throw new FileTag.SingleFileOperationException("read",ioe,file);
		}
		finally
		{
			try { if ( in != null ) in.close(); } catch (IOException ex) {}
		}
		return buffer.toString();
	}
	
	public static byte[] readBinaryFile(String file) 
	{
		byte[] buffer = new byte[ COPY_BUFFER_LENGTH ];
		
		InputStream in = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try
		{	
			in = new FileInputStream(file);
		
			int read;
			
			// Reads in 8192-byte chunks into memory, so the whole file must fit in the heap.
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
		}
		catch ( IOException e )
		{
			throw new FileTag.SingleFileOperationException("readBinary",e,file);
		}
		finally
		{
			try { if ( in != null ) in.close(); } catch (IOException ex) {}
			try { out.close(); } catch (IOException ex) {}
		}
		return out.toByteArray();
	}	
	
	/**
	 * The stream is opened without append, so an existing file is truncated. A null charset falls
	 * back to DEFAULT_CHARSET, and byte[] content skips encoding.
	 */
	public static void writeFile(String file,  Object content, String charset) 
	{
		charset = ( charset == null ? DEFAULT_CHARSET : charset );
		
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);			
			byte[] bytes;
			if ( content instanceof byte[] )
				bytes = (byte[])content;
			else		
    			bytes = Cast._String(content).getBytes( charset );
			
			fos.write(bytes, 0, bytes.length);		
		}
		catch ( IOException e )
		{
			// Failures are reported with FileStreamWrapper's GeneralIOException, tagged "write".
			throw new FileStreamWrapper.GeneralIOException("write",e);
		}
		finally
		{
			try { if ( fos != null ) fos.close(); } catch ( IOException e ) {}
		}
	}	
	
	public static void setFileAttributes(String file, String attributes )
	{
		setFileAttributes(new File(file),attributes);
	}
	
	public static void setFileAttributes(File file, String attributes )
	{
		if ( attributes != null )
		{
			// "readonly", in any case and with surrounding spaces, is handled through Java on
			// every platform. Every other value goes to the attrib path, which does nothing
			// outside Windows.
			if ( attributes.trim().toUpperCase().equals("READONLY") )
				file.setReadOnly();
			else
			{		
				try
				{
					setWindowsFileAttribs( file.getAbsolutePath(), attributes );
				}
				catch ( IOException e )
				{
					throw new CouldNotSetFileAttributeException(file.getAbsolutePath(),e);
				}
			}
		}
	}

	/**
	 * The mode is passed on as the decimal digits given, so 755 becomes "chmod 755 path". A mode
	 * of -1 leaves permissions unchanged.
	 */
	public static void setUnixAccessMode(String path, int mode)
	{
		try
		{
			setUnixModes(path, mode);
		}
		catch ( IOException e )
		{
			throw new CouldNotSetFileAttributeException(path,e);
		}
	}


	// Use this common method to copy source to dest.
	static void copyFile ( String source, String dest ) throws IOException, FileNotFoundException
	{
		File s = new File( source );
		// Comparing canonical paths catches two spellings of the same file, such as "dir/../a.txt"
		// and "a.txt", which the string compare in copy lets through.
		File new_file = determineDest( dest, s.getParent(), s.getName() );
		if ( new_file.getCanonicalFile().equals( s.getCanonicalFile() ) )
			throw new FileTag.SourceEqualsDestinationException(source);

		byte[] buffer = new byte[ COPY_BUFFER_LENGTH ];
		int read = 0;
		BufferedInputStream  in   = null;
		BufferedOutputStream out  = null;
		try
		{
			in = new BufferedInputStream( new FileInputStream( source ) );
			// FileOutputStream truncates an existing target before the copy starts.
			out = new BufferedOutputStream( new FileOutputStream( new_file ) );
			while (( read = in.read( buffer, 0, COPY_BUFFER_LENGTH )) != -1 )
				out.write( buffer, 0, read );
		}
		finally
		{
			try { if ( in != null ) in.close(); } catch (IOException ex) {}
			try { if ( out != null ) out.close(); } catch (IOException ex) {}
		}

		// Set the last-modified time of the copied file to that of source.
		new_file.setLastModified(s.lastModified());
	}

	/**
	 * Worked cases: an existing directory "/out" with source "a.txt" gives "/out/a.txt". A bare
	 * "b.txt" with no parent gives "b.txt" in the source's directory. "/out/new/" that is not an
	 * existing directory is refused because of the trailing separator. Anything else is used as
	 * given.
	 */
	static File determineDest( String destStr, String sourceDir, String sourceName )
	{
		File file = null;

		File dest = new File( destStr );
		if ( dest.isDirectory() )
			file = new File( dest, sourceName );				// Compose new name
		else
		{
			if ( dest.getParent() == null ) 
				file = new File( sourceDir, destStr );
			else
			{
				if (destStr.endsWith("/") || destStr.endsWith("\\") ){
		    		throw new InvalidTagAttributeException("CFFILE", "destination",destStr);			
				}
				file = new File( destStr );				// Not a directory; Use this name ....
			}
		}

		return file;
	}

	private static String getDefaultCharset()
	{
		String fileEncoding = RuntimeService.defaultFileCharset;
		// Cp1252 and ISO8859_1 are aliased in java
        if(fileEncoding.equals("Cp1252"))fileEncoding = "ISO8859_1";
		
		return fileEncoding;
	}

	public static void setUnixModes(String path, int mode) throws IOException {
		// chmod is skipped for -1, on Windows, and for a blank path, all without raising an error.
		if (mode == -1) {
			return;
		}
		if (SystemInfo.isWindows()) {
			return;	//as windows cant accept the attribs
		}
		
		if (String.valueOf(mode).trim().length() == 0) {
			return;
		}

		if (path == null || path.trim().length() == 0) {
			return;	//user did not pass path/file name
		}

		// The mode and the path go in as separate arguments, so no shell parses them.
		final String[] execArg = { "chmod", String.valueOf(mode), path };

		try {
			// If the process cannot start, exec returns null instead of throwing, and chmod's exit
			// status is not examined, so a refused chmod raises nothing here.
			AccessController.doPrivileged( new PrivilegedExceptionAction() {
				public Object run() throws IOException {
					// On AIX chmod is run directly with an empty environment
					return SystemInfo.isAIX() ?  Runtime.getRuntime().exec(execArg, new String[0]) : exec(execArg, true);
				}
			} );
		}
		catch (PrivilegedActionException ex) {
			// Unwraps the checked exception thrown by run. run only declares IOException, so any
			// exception here that is not a RuntimeException is an IOException.
			Exception e = ex.getException();
			if (e instanceof RuntimeException)
				throw (RuntimeException)e;
			else
				throw (IOException)e;
		}
	}

	protected static void setWindowsFileAttribs(String path, final String attribString)
		throws IOException, InvalidFileAttributeException {

		// Reads os.name directly. Any value not starting with WINDOWS returns quietly.
		String os = System.getProperty("os.name");
		if (!os.trim().toUpperCase().startsWith("WINDOWS")) {
			return;	//Not Windows, we cant support
		}
	
		if (attribString == null || attribString.trim().length() == 0) {
			return;
		}
	
		if (path == null || path.trim().length() == 0) {
			return;	//user did not pass path/file name
		}
		// Builds the attrib command. Each keyword found anywhere in the string, in any case, sets
		// its flag, and NORMAL or TEMPORARY clears the flags not set explicitly.
		List cmdList = new ArrayList();
		cmdList.add("attrib");	//system command
	
		if (attribString.toUpperCase().indexOf("READONLY") > -1) {
			cmdList.add("+R");	//make read only
		} else if (attribString.toUpperCase().indexOf("NORMAL") > -1|| attribString.toUpperCase().indexOf("TEMPORARY") > -1) {
			cmdList.add("-R");	//reset read only
		}
	
		if (attribString.toUpperCase().indexOf("HIDDEN") > -1) {
			cmdList.add("+H");	//make hidden
		} else if (attribString.toUpperCase().indexOf("NORMAL") > -1 || attribString.toUpperCase().indexOf("TEMPORARY") > -1) {
			cmdList.add("-H");	//reset hidden
		}
	
		if (attribString.toUpperCase().indexOf("SYSTEM") > -1) {
			cmdList.add("+S");	//make system file
		} else if (attribString.toUpperCase().indexOf("NORMAL") > -1|| attribString.toUpperCase().indexOf("TEMPORARY") > -1) {
			cmdList.add("-S");	//reset system file
		}
	
		if (attribString.toUpperCase().indexOf("ARCHIVE") > -1) {
			cmdList.add("+A");	//make archive
		} else if (attribString.toUpperCase().indexOf("NORMAL") > -1 || attribString.toUpperCase().indexOf("TEMPORARY") > -1) {
			cmdList.add("-A");	//reset archive
		}
		//user may miss reset state of any option as to reset a flag its opposite flag must be specified as well
		if (cmdList.size() > 1 ) {	//one default entry i.e. "attrib"
			if (!cmdList.contains("+A") &&  !cmdList.contains("-A")) {
				cmdList.add("-A");	//make to sure that archive flag must be in attrib
			}
			if (!cmdList.contains("+R") &&  !cmdList.contains("-R")) {
				cmdList.add("-R");	//make to sure that read only flag must be in attrib
			}
			if (!cmdList.contains("+H") &&  !cmdList.contains("-H")) {
				cmdList.add("-H");	//make to sure that hidden flag must be in attrib
			}
			if (!cmdList.contains("+S") &&  !cmdList.contains("-S")) {
				cmdList.add("-S");	//make to sure that system flag must be in attrib
			}
		}
		// A non-empty string with none of the keywords, such as "foo", adds no flag and is
		// rejected. A blank string already returned above.
		if (cmdList.size() == 1 && attribString.length() >= 1) {
			// this is because the string doesnt even contains bogus values but some value 
			throw new InvalidFileAttributeException(attribString);

		}

		cmdList.add(path);	//file or directory
	
		final String[] execArg = (String[]) cmdList.toArray(new String[cmdList.size()]);
		try {
			AccessController.doPrivileged( new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					return exec(execArg, true);
				}
			} );
		}
		catch (PrivilegedActionException ex) {
			Exception e = ex.getException();
			if (e instanceof RuntimeException)
				throw (RuntimeException)e;
			else
				throw (IOException)e;
		}
	
		return;
	}

	/**
	 * Returns null when the command cannot be started. With wait true, it blocks until the process
	 * exits, restores the interrupt flag if interrupted, and closes the process's three streams.
	 */
	private static Process exec(String[] command, boolean wait) {
		Process p;
		try
		{
			p = Runtime.getRuntime().exec(command);
		}
		catch (IOException e) { return null; }

		if (wait)
		{
			try
			{
				p.waitFor();
			}
			catch (InterruptedException e)
			{
				// restore interruption status
				Thread.currentThread().interrupt();
			}
			closeStreams(p);
		}

		return p;
	}

	private static void closeStreams(Process p) {
		try { p.getOutputStream().close(); } catch (IOException ex) {}
		try { p.getInputStream().close(); } catch (IOException ex) {}
		try { p.getErrorStream().close(); } catch (IOException ex) {}
	}
	
	public static void verifyFile(String path) {
		// Only checks for a blank path; it never touches the file system.
		if (path.trim().length() == 0)
		{
			throw new FileUtils.FileNotFoundException(path);
		}
	}

	public static void setLastModified(String filepath , Date date)
	{
		File file = new File(filepath);
		if ( !file.exists() )
		{
			throw new FileUtils.FileNotFoundException(filepath);
		}
		// Existence is checked before the date, so a missing file with a null date reports the
		// missing file.
		if ( date == null )
			throw new CFLocaleBase.InvalidDateTimeException("");
		file.setLastModified(date.getTime());
	}

	public static Map getFileMetadata(String fileFullPath)
	{
		File file = new File(fileFullPath);
		if ( !file.exists() )
			throw new FileUtils.FileNotFoundException(fileFullPath);
		
		// size is stored as a string and lastmodified as an OleDateTime, the same forms as in
		// FileStreamWrapper.getMetadata.
		Struct map = new Struct();
		map.put("name", file.getName());
		map.put("path", file.getAbsolutePath());
		map.put("parent", file.getParent());
		map.put("type", (file.isDirectory() ? "directory":"file"));
		map.put("size", Long.toString(file.length()));
		map.put("lastmodified", new OleDateTime(file.lastModified()));
		map.put("canRead", file.canRead());
		map.put("canWrite", file.canWrite());
		map.put("isHidden", file.isHidden());
		return map;
	}
	
	public static class FileCopyException  extends ApplicationException
	{
		public final String source;
		public final String destination;

		public FileCopyException( String source, String destination, Throwable e )
		{
			super(e);
			this.source        = source;
			this.destination   = destination;
		}
	}
	
	public static class FileDoesNotExistException  extends ApplicationException
	{
		public final String action;
		public final String file;

		public FileDoesNotExistException( String action, String file)
		{
			this.action = action;
			this.file   = file;
		}
	}

	public static class CouldNotDeleteFileException  extends ApplicationException
	{
		private final String file;

		public CouldNotDeleteFileException(String file)
		{
		
			this.file = file;
		}
		public String getFile()
		{
			return file;
		}
	}	
	
	public static class FileCharConversionException  extends ApplicationException
	{
		public final String file;		
		public final String charType;
		
		FileCharConversionException(String file, String charType )
		{
			this.file    = file;
			this.charType  = charType;
		}
	}
	
	public static class InvalidFileAttributeException  extends ApplicationException
	{
		final String attribString;	
		InvalidFileAttributeException(String attribString )
		{
			this.attribString     = attribString;
		}
		public String getAttribString()
		{
			return attribString;
		}
	}
	
	public static class CouldNotSetFileAttributeException  extends ApplicationException
	{	
		public final String path;
		
		public CouldNotSetFileAttributeException(String path, Throwable e)
		{
			super(e);
			this.path = path;
		}
	}
	
	public static class FileReadException  extends ApplicationException
	{	
		public final String file;
		
		public FileReadException(String file, Throwable e)
		{
			super(e);
			this.file = file;
		}
	}
	
	public static class FileNotFoundException  extends ApplicationException
	{
		public final String file;
		
		public FileNotFoundException(String file) {
			this.file = file;
		}
	}

	public static class InvalidFileException  extends ApplicationException
	{
		public final String file;
		
		public InvalidFileException(String file) {
			this.file = file;
		}
	}

	public static class EndOfFileException  extends ApplicationException { }

}
