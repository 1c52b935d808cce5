/*
 * Reads a .NET assembly's manifest straight from the file bytes. read maps the file read-only in
 * little-endian order. Metadata then walks the DOS and PE headers to the CLI data directory, uses
 * the section table to turn RVAs into file offsets, and finds the metadata root and its streams.
 * It then reads the table-stream header, from which it derives row counts, row sizes and table
 * offsets up to AssemblyRef. getAssemblyName reads the single Assembly row and
 * getReferencedAssemblies reads each AssemblyRef row, and both format names through displayName.
 * Each public call parses the file afresh, and a malformed header surfaces as
 * InvalidAssemblyException.
 */
package coldfusion.runtime.dotnet;

import coldfusion.runtime.ApplicationException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the manifest of a .NET assembly file (a PE file with CLI metadata) in plain Java: the
 * assembly's own name and the assemblies it references. Names are given in display form,
 * "Name, Version=1.0.0.0, Culture=neutral, PublicKeyToken=0123456789abcdef".
 */
public class AssemblyManifestReader
{
    /** The file is missing, unreadable, or not a .NET assembly. */
    public static class InvalidAssemblyException extends ApplicationException
    {
        /**
         * The path as given by the caller, and a readable sentence saying why the file was
         * refused.
         */
        public String file;
        public String reason;

        public InvalidAssemblyException(String file, String reason)
        {
            this.file = file;
            this.reason = reason;
        }
    }

    /**
     * The table stream marks present tables in a 64-bit mask, one bit per table number, so every
     * per-table array has this length.
     */
    private static final int TABLE_COUNT = 64;
    /**
     * Table numbers 0x20 and 0x23 match the Assembly and AssemblyRef entries of computeRowSizes
     * below.
     */
    private static final int ASSEMBLY = 0x20;
    private static final int ASSEMBLY_REF = 0x23;
    /**
     * When this AssemblyRef flag is set, the key blob holds a full public key that displayName
     * must reduce to a token, rather than the token itself.
     */
    private static final int PUBLIC_KEY_FLAG = 0x0001;

    public AssemblyManifestReader()
    {
    }

    /**
     * The assemblies the file references. A reference found beside the file (Name.dll or
     * Name.exe in the same directory) is given as that file's absolute path, others by display
     * name.
     */
    public String[] getReferencedAssemblies(String path)
    {
        Metadata md = read(path);
        File dir = new File(path).getAbsoluteFile().getParentFile();
        List result = new ArrayList();
        // Rows are numbered from 1, so a file that references nothing loops zero times and returns
        // an empty array.
        for (int row = 1; row <= md.rows[ASSEMBLY_REF]; row++)
        {
            // The columns must be read in schema order: four 2-byte version parts, 4-byte flags,
            // then key blob, name and culture, with index widths taken from the heap-size flags;
            // the trailing hash blob is left unread.
            ByteBuffer b = md.row(ASSEMBLY_REF, row);
            int major = b.getShort() & 0xFFFF;
            int minor = b.getShort() & 0xFFFF;
            int build = b.getShort() & 0xFFFF;
            int revision = b.getShort() & 0xFFFF;
            int flags = b.getInt();
            byte[] key = md.blob(md.readIndex(b, md.blobIndexSize));
            String name = md.string(md.readIndex(b, md.stringIndexSize));
            String culture = md.string(md.readIndex(b, md.stringIndexSize));
            File local = dir == null ? null : sibling(dir, name);
            result.add(local != null ? local.getAbsolutePath()
                    : displayName(name, major, minor, build, revision, culture, key, (flags & PUBLIC_KEY_FLAG) != 0));
        }
        return (String[]) result.toArray(new String[result.size()]);
    }

    /**
     * The display name of the assembly the file holds; a module without an assembly manifest is
     * refused.
     */
    public String getAssemblyName(String path)
    {
        Metadata md = read(path);
        // A .NET module has metadata but zero Assembly rows, so there is no row 1 to read.
        if (md.rows[ASSEMBLY] == 0)
            throw new InvalidAssemblyException(path, "it is a .NET module without an assembly manifest");
        ByteBuffer b = md.row(ASSEMBLY, 1);
        b.getInt(); // hash algorithm
        int major = b.getShort() & 0xFFFF;
        int minor = b.getShort() & 0xFFFF;
        int build = b.getShort() & 0xFFFF;
        int revision = b.getShort() & 0xFFFF;
        b.getInt(); // flags
        byte[] key = md.blob(md.readIndex(b, md.blobIndexSize));
        String name = md.string(md.readIndex(b, md.stringIndexSize));
        String culture = md.string(md.readIndex(b, md.stringIndexSize));
        // The Assembly table stores the full public key; a blob of 8 bytes or fewer is printed as
        // it stands, and an empty one prints as null.
        return displayName(name, major, minor, build, revision, culture, key, key.length > 8);
    }

    // ---- reading ----

    private static Metadata read(String path)
    {
        File f = new File(path);
        if (!f.isFile())
            throw new InvalidAssemblyException(path, "the file does not exist");
        try
        {
            // The mapping stays valid after raf is closed, which is why string and blob reads made
            // later through Metadata still work.
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            try
            {
                FileChannel ch = raf.getChannel();
                ByteBuffer all = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size());
                all.order(ByteOrder.LITTLE_ENDIAN);
                return new Metadata(all, path);
            }
            finally
            {
                raf.close();
            }
        }
        catch (IOException e)
        {
            throw new InvalidAssemblyException(path, e.toString());
        }
        catch (BufferUnderflowException e)
        {
            // Corrupt offsets show up as buffer errors: relative reads past the limit underflow,
            // absolute reads throw IndexOutOfBoundsException, and position or limit beyond
            // capacity throws IllegalArgumentException; each is reported as an invalid assembly.
            throw new InvalidAssemblyException(path, "the file is truncated");
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new InvalidAssemblyException(path, "its headers point outside the file");
        }
        catch (IllegalArgumentException e)
        {
            throw new InvalidAssemblyException(path, "its headers point outside the file");
        }
    }

    private static File sibling(File dir, String name)
    {
        // .dll is tried before .exe, so when both exist the .dll path wins.
        String[] ext = { ".dll", ".exe" };
        for (int i = 0; i < ext.length; i++)
        {
            File f = new File(dir, name + ext[i]);
            if (f.isFile())
                return f;
        }
        return null;
    }

    private static String displayName(String name, int major, int minor, int build, int revision, String culture,
            byte[] key, boolean fullKey)
    {
        StringBuffer sb = new StringBuffer(name);
        sb.append(", Version=").append(major).append('.').append(minor).append('.').append(build).append('.')
                .append(revision);
        sb.append(", Culture=").append(culture == null || culture.length() == 0 ? "neutral" : culture);
        sb.append(", PublicKeyToken=");
        // Hex digits come out lower case, two per byte, high nibble first; masking with 0xF undoes
        // the sign extension of negative bytes, so 0xAB prints as "ab".
        byte[] token = fullKey ? token(key) : key;
        if (token == null || token.length == 0)
        {
            sb.append("null");
        }
        else
        {
            for (int i = 0; i < token.length; i++)
            {
                sb.append(Character.forDigit((token[i] >> 4) & 0xF, 16));
                sb.append(Character.forDigit(token[i] & 0xF, 16));
            }
        }
        return sb.toString();
    }

    // the token of a public key: the last 8 bytes of its SHA-1 hash, reversed
    private static byte[] token(byte[] key)
    {
        if (key == null || key.length == 0)
            return null;
        try
        {
            // SHA-1 yields 20 bytes, so token[0] is hash[19] and token[7] is hash[12].
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(key);
            byte[] token = new byte[8];
            for (int i = 0; i < 8; i++)
                token[i] = hash[hash.length - 1 - i];
            return token;
        }
        catch (NoSuchAlgorithmException e)
        {
            return null;
        }
    }

    /**
     * The metadata tables and heaps of a PE file (ECMA-335 partition II).
     */
    private static final class Metadata
    {
        final ByteBuffer file;
        final String path;
        /**
         * The heaps default to empty buffers, so a file without #Strings or #Blob gives "" and
         * empty arrays instead of failing.
         */
        ByteBuffer strings = empty();
        ByteBuffer blobs = empty();
        /**
         * Indexed by table number; tableOffset is only filled for tables 0x00 to 0x23.
         */
        final int[] rows = new int[TABLE_COUNT];
        final int[] rowSize = new int[TABLE_COUNT];
        final int[] tableOffset = new int[TABLE_COUNT];
        ByteBuffer tables;
        int stringIndexSize;
        int guidIndexSize;
        int blobIndexSize;

        /**
         * Parallel arrays, one entry per section header, used by offset to map an RVA to a file
         * position.
         */
        private int[] sectionVA;
        private int[] sectionSize;
        private int[] sectionRaw;

        Metadata(ByteBuffer file, String path)
        {
            this.file = file;
            this.path = path;
            // The PE header offset sits at 0x3C, so a file shorter than 0x40 bytes cannot hold it.
            if (file.limit() < 0x40 || file.get(0) != 'M' || file.get(1) != 'Z')
                throw new InvalidAssemblyException(path, "it is not a PE file");
            int pe = file.getInt(0x3C);
            // pe + 24 must fit because the 4-byte signature and the 20-byte COFF header precede
            // the optional header.
            if (pe < 0 || pe + 24 > file.limit() || file.getInt(pe) != 0x00004550)
                throw new InvalidAssemblyException(path, "it is not a PE file");
            // Section count and optional-header size sit 2 and 16 bytes into the COFF header,
            // which starts after the 4-byte signature.
            int sections = file.getShort(pe + 6) & 0xFFFF;
            int optSize = file.getShort(pe + 20) & 0xFFFF;
            int opt = pe + 24;
            int magic = file.getShort(opt) & 0xFFFF;
            int dirCountOffset;
            // PE32 and PE32+ optional headers differ in the width of several fields, so the
            // directory count sits at 92 or 108.
            if (magic == 0x10B)
                dirCountOffset = 92;
            else if (magic == 0x20B)
                dirCountOffset = 108;
            else
                throw new InvalidAssemblyException(path, "its optional header is unknown");
            int dirCount = file.getInt(opt + dirCountOffset);
            // The CLI header is data directory 14 (counted from 0), so at least 15 directories are
            // needed.
            if (dirCount <= 14)
                throw new InvalidAssemblyException(path, "it is not a .NET assembly (no CLI header)");
            // Directories follow the count at 8 bytes each (RVA, size); for PE32 this is opt + 92
            // + 4 + 112 = opt + 208.
            int cliDir = opt + dirCountOffset + 4 + 14 * 8;
            int cliRva = file.getInt(cliDir);
            if (cliRva == 0)
                throw new InvalidAssemblyException(path, "it is not a .NET assembly (no CLI header)");

            sectionVA = new int[sections];
            sectionSize = new int[sections];
            sectionRaw = new int[sections];
            // Section headers follow the optional header at 40 bytes each, holding virtual size,
            // virtual address, raw size and raw pointer at offsets 8, 12, 16 and 20.
            int sec = opt + optSize;
            for (int i = 0; i < sections; i++)
            {
                int s = sec + i * 40;
                int virtualSize = file.getInt(s + 8);
                sectionVA[i] = file.getInt(s + 12);
                int rawSize = file.getInt(s + 16);
                // Taking the larger size accepts an RVA that lies within either the virtual or the
                // raw extent.
                sectionSize[i] = Math.max(virtualSize, rawSize);
                sectionRaw[i] = file.getInt(s + 20);
            }

            int cli = offset(cliRva);
            // The CLI header holds the metadata directory's RVA and size at offsets 8 and 12.
            int mdRva = file.getInt(cli + 8);
            int mdSize = file.getInt(cli + 12);
            int root = offset(mdRva);
            if (file.getInt(root) != 0x424A5342)
                throw new InvalidAssemblyException(path, "its metadata signature is wrong");
            int versionLength = file.getInt(root + 12);
            // The version string's length is at root + 12 and is rounded up to a multiple of 4;
            // for example, a length of 12 puts the flags and stream count at root + 28.
            int p = root + 16 + ((versionLength + 3) & ~3);
            int streamCount = file.getShort(p + 2) & 0xFFFF;
            p += 4;
            for (int i = 0; i < streamCount; i++)
            {
                int off = file.getInt(p);
                int size = file.getInt(p + 4);
                p += 8;
                StringBuffer name = new StringBuffer();
                int n = 0;
                byte c;
                while ((c = file.get(p + n)) != 0)
                {
                    name.append((char) c);
                    n++;
                }
                // The name and its terminating zero are padded to 4 bytes: "#~" (n = 2) takes 4
                // bytes and "#Strings" (n = 8) takes 12.
                p += (n + 4) & ~3;
                // The sum is done in long so that a huge offset plus size cannot wrap past the
                // check.
                if (off < 0 || size < 0 || (long) off + size > mdSize)
                    throw new InvalidAssemblyException(path, "its metadata stream " + name + " lies outside the metadata");
                ByteBuffer stream = slice(root + off, size);
                String s = name.toString();
                // Both the compressed and uncompressed table streams are accepted; a later stream
                // with the same name replaces an earlier one.
                if (s.equals("#~") || s.equals("#-"))
                    tables = stream;
                else if (s.equals("#Strings"))
                    strings = stream;
                else if (s.equals("#Blob"))
                    blobs = stream;
            }
            if (tables == null)
                throw new InvalidAssemblyException(path, "its metadata has no table stream");
            readTables();
        }

        private static ByteBuffer empty()
        {
            return ByteBuffer.allocate(0).order(ByteOrder.LITTLE_ENDIAN);
        }

        private ByteBuffer slice(int offset, int size)
        {
            // Working on a duplicate leaves the shared file buffer's position alone, and order is
            // set again because slice comes back big-endian.
            ByteBuffer b = file.duplicate();
            b.position(offset);
            b.limit(offset + size);
            return b.slice().order(ByteOrder.LITTLE_ENDIAN);
        }

        private int offset(int rva)
        {
            for (int i = 0; i < sectionVA.length; i++)
            {
                // Example: a section at VA 0x2000 with raw pointer 0x200 maps RVA 0x2050 to file
                // offset 0x250.
                if (rva >= sectionVA[i] && rva - sectionVA[i] < sectionSize[i])
                    return rva - sectionVA[i] + sectionRaw[i];
            }
            throw new InvalidAssemblyException(path, "an address of its headers lies in no section");
        }

        private void readTables()
        {
            // Heap sizes sit at byte 6 of the table header and the valid mask at byte 8; row
            // counts start at byte 24, one 4-byte count per set bit, in table order.
            int heapSizes = tables.get(6) & 0xFF;
            stringIndexSize = (heapSizes & 0x01) != 0 ? 4 : 2;
            guidIndexSize = (heapSizes & 0x02) != 0 ? 4 : 2;
            blobIndexSize = (heapSizes & 0x04) != 0 ? 4 : 2;
            long valid = tables.getLong(8);
            int p = 24;
            for (int i = 0; i < TABLE_COUNT; i++)
            {
                if ((valid & (1L << i)) != 0)
                {
                    rows[i] = tables.getInt(p);
                    p += 4;
                }
            }
            // an uncompressed stream may carry four bytes of extra data
            if ((heapSizes & 0x40) != 0)
                p += 4;
            // Row sizes depend on the row counts, so they can only be computed once every count is
            // read.
            computeRowSizes();
            // Tables lie end to end in number order, so the offset of each table up to AssemblyRef
            // is the sum of the sizes of the tables before it; an absent table adds zero.
            for (int i = 0; i <= ASSEMBLY_REF; i++)
            {
                tableOffset[i] = p;
                p += rows[i] * rowSize[i];
            }
            // This ensures the last AssemblyRef row ends inside the table stream.
            if (p > tables.limit())
                throw new InvalidAssemblyException(path, "its metadata tables are truncated");
        }

        ByteBuffer row(int table, int row)
        {
            // Each caller gets its own position; the duplicate must be set little-endian again
            // because duplicate resets the order.
            ByteBuffer b = tables.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            b.position(tableOffset[table] + (row - 1) * rowSize[table]);
            return b;
        }

        int readIndex(ByteBuffer b, int size)
        {
            // A 2-byte index is masked to unsigned; a 4-byte index is read as a signed int, and a
            // negative result falls to the range checks in string and blob.
            return size == 2 ? (b.getShort() & 0xFFFF) : b.getInt();
        }

        String string(int index)
        {
            // Index 0 is the empty string, and an out-of-range index also yields ""; otherwise
            // bytes are read up to a zero byte or the heap's end and decoded as UTF-8.
            if (index <= 0 || index >= strings.limit())
                return "";
            int end = index;
            while (end < strings.limit() && strings.get(end) != 0)
                end++;
            byte[] bytes = new byte[end - index];
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = strings.get(index + i);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        byte[] blob(int index)
        {
            if (index <= 0 || index >= blobs.limit())
                return new byte[0];
            // The length prefix is compressed: one byte when the top bit is 0, two bytes after a
            // 10 prefix, otherwise four bytes using the low 5 bits; for example, 0x81 0x23 gives
            // length 0x123 = 291, starting at index + 2.
            int first = blobs.get(index) & 0xFF;
            int length;
            int start;
            if ((first & 0x80) == 0)
            {
                length = first;
                start = index + 1;
            }
            else if ((first & 0xC0) == 0x80)
            {
                length = ((first & 0x3F) << 8) | (blobs.get(index + 1) & 0xFF);
                start = index + 2;
            }
            else
            {
                length = ((first & 0x1F) << 24) | ((blobs.get(index + 1) & 0xFF) << 16)
                        | ((blobs.get(index + 2) & 0xFF) << 8) | (blobs.get(index + 3) & 0xFF);
                start = index + 4;
            }
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++)
                bytes[i] = blobs.get(start + i);
            return bytes;
        }

        // ---- table schema (tables 0x00 to 0x23) ----

        private int idx(int table)
        {
            // A plain table index widens to 4 bytes once the target table has 65536 rows or more.
            return rows[table] < 0x10000 ? 2 : 4;
        }

        private int coded(int[] tablesOfTag, int tagBits)
        {
            // Entries of -1 are unused tags and are skipped, but they still count toward the tag
            // bits passed in.
            int max = 0;
            for (int i = 0; i < tablesOfTag.length; i++)
            {
                if (tablesOfTag[i] >= 0)
                    max = Math.max(max, rows[tablesOfTag[i]]);
            }
            // The tag takes tagBits of the index, so 2 bytes suffice while every listed table has
            // fewer than 2^(16 - tagBits) rows; with 2 tag bits, that is fewer than 16384.
            return max < (1 << (16 - tagBits)) ? 2 : 4;
        }

        private void computeRowSizes()
        {
            int s = stringIndexSize, g = guidIndexSize, b = blobIndexSize;
            int typeDefOrRef = coded(new int[] { 0x02, 0x01, 0x1B }, 2);
            int hasConstant = coded(new int[] { 0x04, 0x08, 0x17 }, 2);
            int hasCustomAttribute = coded(new int[] { 0x06, 0x04, 0x01, 0x02, 0x08, 0x09, 0x0A, 0x00, 0x0E, 0x17,
                    0x14, 0x11, 0x1A, 0x1B, 0x20, 0x23, 0x26, 0x27, 0x28, 0x2A, 0x2C, 0x2B }, 5);
            int hasFieldMarshal = coded(new int[] { 0x04, 0x08 }, 1);
            int hasDeclSecurity = coded(new int[] { 0x02, 0x06, 0x20 }, 2);
            int memberRefParent = coded(new int[] { 0x02, 0x01, 0x1A, 0x06, 0x1B }, 3);
            int hasSemantics = coded(new int[] { 0x14, 0x17 }, 1);
            int methodDefOrRef = coded(new int[] { 0x06, 0x0A }, 1);
            int memberForwarded = coded(new int[] { 0x04, 0x06 }, 1);
            int resolutionScope = coded(new int[] { 0x00, 0x1A, 0x23, 0x01 }, 2);
            int customAttributeType = coded(new int[] { -1, -1, 0x06, 0x0A, -1 }, 3);

            // Each size sums fixed-width columns with the heap, table and coded index widths
            // worked out above.
            rowSize[0x00] = 2 + s + g + g + g;                          // Module
            rowSize[0x01] = resolutionScope + s + s;                    // TypeRef
            rowSize[0x02] = 4 + s + s + typeDefOrRef + idx(0x04) + idx(0x06); // TypeDef
            rowSize[0x03] = idx(0x04);                                  // FieldPtr
            rowSize[0x04] = 2 + s + b;                                  // Field
            rowSize[0x05] = idx(0x06);                                  // MethodPtr
            rowSize[0x06] = 4 + 2 + 2 + s + b + idx(0x08);              // MethodDef
            rowSize[0x07] = idx(0x08);                                  // ParamPtr
            rowSize[0x08] = 2 + 2 + s;                                  // Param
            rowSize[0x09] = idx(0x02) + typeDefOrRef;                   // InterfaceImpl
            rowSize[0x0A] = memberRefParent + s + b;                    // MemberRef
            rowSize[0x0B] = 2 + hasConstant + b;                        // Constant
            rowSize[0x0C] = hasCustomAttribute + customAttributeType + b; // CustomAttribute
            rowSize[0x0D] = hasFieldMarshal + b;                        // FieldMarshal
            rowSize[0x0E] = 2 + hasDeclSecurity + b;                    // DeclSecurity
            rowSize[0x0F] = 2 + 4 + idx(0x02);                          // ClassLayout
            rowSize[0x10] = 4 + idx(0x04);                              // FieldLayout
            rowSize[0x11] = b;                                          // StandAloneSig
            rowSize[0x12] = idx(0x02) + idx(0x14);                      // EventMap
            rowSize[0x13] = idx(0x14);                                  // EventPtr
            rowSize[0x14] = 2 + s + typeDefOrRef;                       // Event
            rowSize[0x15] = idx(0x02) + idx(0x17);                      // PropertyMap
            rowSize[0x16] = idx(0x17);                                  // PropertyPtr
            rowSize[0x17] = 2 + s + b;                                  // Property
            rowSize[0x18] = 2 + idx(0x06) + hasSemantics;               // MethodSemantics
            rowSize[0x19] = idx(0x02) + methodDefOrRef + methodDefOrRef; // MethodImpl
            rowSize[0x1A] = s;                                          // ModuleRef
            rowSize[0x1B] = b;                                          // TypeSpec
            rowSize[0x1C] = 2 + memberForwarded + s + idx(0x1A);        // ImplMap
            rowSize[0x1D] = 4 + idx(0x04);                              // FieldRVA
            rowSize[0x1E] = 4 + 4;                                      // EncLog
            rowSize[0x1F] = 4;                                          // EncMap
            // With all indexes 2 bytes wide, an Assembly row is 16 + 6 = 22 bytes and an
            // AssemblyRef row is 12 + 8 = 20 bytes.
            rowSize[0x20] = 4 + 2 + 2 + 2 + 2 + 4 + b + s + s;          // Assembly
            rowSize[0x21] = 4;                                          // AssemblyProcessor
            rowSize[0x22] = 4 + 4 + 4;                                  // AssemblyOS
            rowSize[0x23] = 2 + 2 + 2 + 2 + 4 + b + s + s + b;          // AssemblyRef
        }
    }
}
