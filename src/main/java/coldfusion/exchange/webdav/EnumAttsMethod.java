package coldfusion.exchange.webdav;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;

/**
 * X-MS-ENUMATTS: asks the Exchange server for the attachments of an item. The answer is a
 * multistatus whose responses are the attachments, with their MAPI properties (file name,
 * extension, mime type, size, content id, ...).
 */
public class EnumAttsMethod extends XMLResponseMethodBase {

    public EnumAttsMethod() {
        super();
    }

    public EnumAttsMethod(String path) {
        super(path);
    }

    public String getName() {
        return "X-MS-ENUMATTS";
    }
}
