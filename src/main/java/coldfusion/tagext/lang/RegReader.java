/*
 * Reads a text export of a registry hive into a RegNode tree. load reads the file line by line. A
 * line starting with HKEY and ending in a colon and digits sets the current path, and the first
 * such line creates the root node. Other non-empty lines are split by splitEntry into name, value
 * and type and stored under the current path.
 */
package coldfusion.tagext.lang;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.oro.text.perl.Perl5Util;

public class RegReader {

	private File _file;
	private String _filename;

	public RegReader(File hive ) {
		_file = hive;
	}
	  
	public RegReader( String hive ) {
		_filename = hive;
		_file = new File( _filename );
	}

	/**
	 * Synchronized, so loads on one instance do not overlap. IOExceptions are printed and
	 * rethrown; other exceptions are printed and swallowed, ending the read and returning whatever
	 * tree was built, or null.
	 */
	public synchronized RegNode load( ) throws IOException {
		RegNode node = null;
		String line = "";
		String path = null;
		boolean first = true;
		BufferedReader br = null;
	
		try {
			// Create the perl5 matcher for finding strings
			Perl5Util util = new Perl5Util();

			// read in line by line
			br = new BufferedReader(new FileReader(_file));
			line = br.readLine();
			while ( line != null ) {
				if ( util.match("/^[Hh][Kk][Ee][Yy].*:[0-9]*$/", line) ) {
					// The path is the text before the first colon of the header.
					path = splitPath( line );
					if ( first ) {
						first = false;
						node = new RegNode( RegNode.popLeft( path ) );
					}
				} else if ( line.length() > 0 ) {
					Vector v = splitEntry( line );
					// Lines that did not split into exactly three parts, including those
					// splitEntry failed on, are skipped.
					if ( v.size() == 3 ) {
						node.doSet(path, (String)v.elementAt(0), (String)v.elementAt(1), (String)v.elementAt(2));
					}
				}
				line = br.readLine();
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ( br != null ) {
				br.close();
			}
		}

		return node;
	}

	/**
	 * Splits an entry into its name (before the first colon), its value (between that colon and
	 * the last semicolon) and its type. Example: "k:v;t" has the colon at index 1, the loop ends
	 * with count 4, which drops to 3, so the value is "v". Any failure is printed, and a shorter
	 * list is returned.
	 */
	public Vector splitEntry( String line ) {

		Vector v = new Vector();
		Perl5Util util = new Perl5Util();
		String remaining = line;
		String entry;
		String type;
		String value;

		try {
			// look for the colon
			util.match("m/\\:/", remaining);
			entry = util.preMatch();

			int eoff = util.beginOffset(0);

			// add our key
			v.addElement( entry );

			// eat up the ; until the end
			int count = 0;
			int off = 0;
			while ( util.match("m/\\;/", remaining) ) {
				remaining = util.postMatch();
				off = util.beginOffset(0);
				// Adds each semicolon's offset within the remaining text, plus one, so count
				// becomes the index just after the last semicolon in the full line.
				count += off + 1;
			}
			// remove one since we have a leading delimiter
			count--;

			value = line.substring(eoff + 1, count);
			type = util.postMatch();
			// Removes the whitespace in front of the first run of non-space characters.
			value = util.substitute("s/\\s*((\\S)*)/$1/", value);
			v.addElement( RegNode.fromStorage( value ) );

			type = util.substitute("s/\\s*((\\S)*)/$1/", type);
			v.addElement( type );

		} catch(Exception e) {
			System.err.println("Registry: Problem splitting: " + line);
			e.printStackTrace();
		}

		return v;
	}


	public String splitPath( String line ) {

		StringTokenizer tk = new StringTokenizer( line, ":");

		return tk.nextToken();
	}


	/**
	 * Accepts exactly one argument, the file name; otherwise it prints the usage line.
	 */
	static void main( String[] args ) {
		RegReader rr = null;
		if ( args.length == 1 ) {
			rr = new RegReader( args[0] );
		} else {
			System.out.println("Usage: java coldfusion.tagext.lang.RegReader <filename>");
		}
	}

}
