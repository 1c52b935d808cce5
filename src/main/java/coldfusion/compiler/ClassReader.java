package coldfusion.compiler;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Utility to read class info from a class file, given a byte array representing
 * the file. Assumes a well-formed class file, and if the input is malformed,
 * may confuse this with an I/O error from premature end of the byte array.
 *
 * We extend ByteArrayInputStream for direct access to read(), skip() and
 * the current position.
 *
 */
public class ClassReader extends ByteArrayInputStream {
    private static final int CONSTANT_Class = 7;
    private static final int CONSTANT_Fieldref = 9;
    private static final int CONSTANT_Methodref = 10;
    private static final int CONSTANT_InterfaceMethodref = 11;
    private static final int CONSTANT_String = 8;
    private static final int CONSTANT_Integer = 3;
    private static final int CONSTANT_Float = 4;
    private static final int CONSTANT_Long = 5;
    private static final int CONSTANT_Double = 6;
    private static final int CONSTANT_NameAndType = 12;
    private static final int CONSTANT_Utf8 = 1;
    /**
     * Indexed by constant-pool slot. Slot 0, and the slot after each Long or Double, stay 0.
     */
    private int[] cpoolIndex; // file offsets of the constants
    
    public ClassReader(byte[] bytes) throws IOException {
        super(bytes);
        // Leaves pos just past the magic number, where the version fields begin. getClassName and
        // getSourceModTime read forward from the current position, so one reader serves one such
        // call.
        if (readInt() != 0xcafebabe) /* class file magic num */ {
            throw new IOException("this does not appear to be a valid class file");
        }
    }

    private int readShort() {
        // Big-endian unsigned 16 bits; e.g. bytes 0x01 0x02 give 258.
        return (read() << 8) | read();
    }
    
    private int readInt() {
        return (read() << 24) | (read() << 16) | (read() << 8) | read();
    }
    
    /**
     * Skip the specified number of bytes, raising an EOF exception
     * if the stream runs out.
     */
    private void skipFully(int n) throws IOException {
        // skip() may skip fewer bytes than asked for, so keep going
        // until all n are skipped.
        while (n > 0) {
            int c = (int) skip(n);
            // skip returns 0 at the end of the buffer, so running out throws EOFException instead
            // of looping forever.
            if (c <= 0) {
                throw new EOFException();
            }
            n -= c;
        }
    }

    private String getUtf8(int i) throws IOException {
        int oldPos = pos;
        try {
            pos = cpoolIndex[i];
            read(); // tag
            int len = readShort();
            skipFully(len);
            // The string is decoded in place from buf, ending at the position just reached.
            return new String(buf, pos - len, len, "utf-8");
        } finally {
            pos = oldPos;
        }
    }

    /**
     * Set up our cpool index. The constant pool follows the magic number
     * and version fields and precedes the access flags field of the file.
     */
    private void readCpool() throws IOException {
        int count = readShort();
        cpoolIndex = new int[count];
        // Slots run from 1 to count-1; with count 5 there are four entries.
        for (int i = 1; i < count; i++) {
            cpoolIndex[i] = pos;
            int c = read();
            switch (c) {
            
                case CONSTANT_Utf8: { // 1
                    int len = readShort();        
                    skipFully(len);
                    break;
                }
                case CONSTANT_Long: // 5
                case CONSTANT_Double: // 6
                    // A Long or Double is 8 bytes: this readInt plus the one after the
                    // fall-through. It also takes two slots.
                    readInt();
                    i++; // note that these take two slots in the table
                case CONSTANT_Integer: // 3
                case CONSTANT_Float: // 4
                    readInt();
                    break;
                
                case CONSTANT_Fieldref: // 9
                case CONSTANT_Methodref: // 10
                case CONSTANT_InterfaceMethodref: // 11
                case CONSTANT_NameAndType: // 12
                    // These entries hold two 2-byte indices: this readShort plus the one after the
                    // fall-through.
                    readShort();
                case CONSTANT_Class: // 7
                case CONSTANT_String: // 8
                    readShort();
                    break;
                    
                default:
                    // Any other tag stops the scan, since its size is not known here.
                    throw new IllegalStateException("unexpected constant #" + i +
                            " " + c);
            }
            
        }
        
    }
    
    /**
     * Gets the class name from a pre-existing class.
     */
    public String getClassName() throws IOException {
        readShort(); // minor version
        readShort(); // major version
        
        readCpool(); // we need the types below for this
        
        readShort(); // flags
        int i = readShort(); // "this" in the class file
        int oldPos = pos;
        
        try {
            
            // The "this" index names a Class entry, whose 2-byte field is the Utf8 index of the
            // class name, in the class file's internal form with slashes.
            pos = cpoolIndex[i];
            // we're at the entry for this class, we hope
            read(); // tag
            i = readShort(); // index of the class name
            return getUtf8(i);
        } finally {
            pos = oldPos;
        }
    }

    /**
     * Gets the source modification time from a pre-existing class.
     */
    public long getSourceModTime() throws IOException {
        readShort(); // minor version
        readShort(); // major version
        
        readCpool(); // we need the types below for this
        
        readShort(); // flags
        readShort(); // this in the class file
        readShort(); // super in the class file
        
        // skip the interfaces
        int int_count = readShort();
        skipInterfaces(int_count);
        
        // skip the fields
        int field_count = readShort();
        skipFields(field_count);
        
        // skip the methods
        int method_count = readShort();
        skipMethods(method_count);
        
        // find the date
        int attr_count = readShort();
        
        return getSourceModTime(attr_count);
    }
    
    /**
     * Find the end of the class at the specified starting index of the
     * class. Assumes a valid class file, so we can just skip over the
     * sizes of fields, methods, etc. to get to the class end.
     */
    public int findEndOfClass(int start) throws IOException {
        // Reads from start and restores pos afterwards, returning the offset just past that class.
        // The constant-pool index is rebuilt for the class read.
        int oldPos = pos;
        pos = start;
        int result = -1;
        try {
            if (readInt() != 0xcafebabe) /* class file magic num */ {
            throw new IOException("this does not appear to be a valid class byte array");
            }
            readShort(); // minor version
            readShort(); // major version
            
            readCpool(); // we need the types below for this
            readShort(); // flags
            readShort(); // this in the class file
            readShort(); // super in the class file
            
            int int_count = readShort();
            skipInterfaces(int_count);
            
            // skip the fields
            int field_count = readShort();
            skipFields(field_count);
            
            // skip the methods
            int method_count = readShort();
            skipMethods(method_count);
            
            // skip the attributes
            int attr_count = readShort(); // we hope
            skipAttrs(attr_count);
            
            result = pos;
        } finally {
            pos = oldPos;
        }
        return result;
    }

    /**
     * Skip the interface info.
     */
    private void skipInterfaces(int intCount) throws IOException {
        for (int i = 0; i < intCount; i++) {
            skipFully(2);
        }
    }

    /**
     * Skip the fields.
     */
    private void skipFields(int fieldCount) throws IOException {
        
        for (int i = 0; i < fieldCount; i++) {
            // Access flags, name index and descriptor index, 2 bytes each.
            skipFully(6);
            int attr_count = readShort();
            skipAttrs(attr_count);
        }
    }

    /**
     * Skip the attributes.
     */
    private void skipAttrs(int attrCount) throws IOException {
        for (int i = 0; i < attrCount; i++) {
            // Each attribute is a 2-byte name index, a 4-byte length and that many body bytes.
            skipFully(2); // attribute name index
            int attr_length = readInt(); // length of the attribute
            skipFully(attr_length); // skip the attribute
        }
    }

    /**
     * Skip the methods.
     */
    private void skipMethods(int methodCount) throws IOException {
        
        for (int i = 0; i < methodCount; i++) {
            
            skipFully(6);
            int attr_count = readShort();
            
            skipAttrs(attr_count);
        }
    }

    /**
     * Read the modified date attribute.
     */
    private long getSourceModTime(int attr_count) throws IOException {
        for (int i = 0; i < attr_count; i++) {
            int nameIndex = readShort();
            String name = getUtf8(nameIndex);
            if (name.equals("com.macromedia.SourceModTime")) {
                int length = readInt();
                // With length 2, the body is a constant-pool index of the Long holding the time.
                if (length == 2) {
                    int longPos = readShort();
                    return getLong(longPos);
                }
            } else {
                // not the one we want, skip'em
                int length = readInt();
                skipFully(length);
            }
        }
        // Returns -1 when no such attribute is found.
        return -1L;
    }

    /**
     * Join 8 bytes into an 8-byte value.
     */
    private long readLong() {
        // Each byte is widened to long before shifting, so shifts of 32 and more keep their bits.
        // read() gives 0 to 255 here, so nothing sign-extends.
        return ((long) read()) << 56 | ((long) read()) << 48 | ((long) read()) << 40 | ((long) read()) << 32 | ((long) read()) << 24 | ((long) read()) << 16 | ((long) read()) << 8 | read();
    }

    /**
     * Get a long from the constant pool.
     */
    private long getLong(int index) {
        int oldPos = pos;
        try {
            pos = cpoolIndex[index];
            read(); // tag
            return readLong();
        } finally {
            pos = oldPos;
        }
        
    }
}
