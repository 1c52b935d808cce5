/*
 * Holds the settings that a zipparam tag has resolved: source, entry path, prefix, filter, inline
 * content and charset. The tag builds it and the zip action later reads it back through the
 * getters. getContentBytes turns the content into the bytes to be stored.
 */
package coldfusion.tagext.io;

import java.io.UnsupportedEncodingException;

class ZipParam {
    private String source;
    private String entrypath;
    private String prefix;
    private ZipFilter zipFilter;
    private Object content;
    private String charset = null;

    public ZipParam(String source, String entrypath, String prefix,
                    ZipFilter zipFilter, Object content, String charset) {
        this.source = source;
        this.entrypath = entrypath;
        this.prefix = prefix;
        this.zipFilter = zipFilter;
        this.content = content;
        this.charset = charset;
    }

    public String getSource() {
        return source;
    }

    public String getEntrypath() {
        return entrypath;
    }

    public String getPrefix() {
        return prefix;
    }

    public ZipFilter getZipFilter() {
        return zipFilter;
    }

    public Object getContent() {
        return content;
    }

    public String getCharset() {
        return charset;
    }

    public byte[] getContentBytes() throws UnsupportedEncodingException {
		if (content == null)
			return null;
		
		// The same array is returned, not a copy.
		if (content instanceof byte[]) {
			return (byte[])content;
		}
		
		String strContent = content.toString();
		// Any other content is converted with toString and encoded with charset. An unsupported
		// charset name raises UnsupportedEncodingException.
		return strContent.getBytes(charset);
    }
}
