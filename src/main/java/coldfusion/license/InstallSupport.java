/*
 * Command-line helper that decodes a version 6 key with the vendor "standalone". It writes the
 * key's validity, upgrade flag, edition, platform, CPU count and DevNet flag as name=value lines
 * to the file named by the first argument. The second argument is the key, and an optional third
 * is the previous key that an upgrade key depends on.
 */
package coldfusion.license;

import java.io.File;
import java.io.FileWriter;

public class InstallSupport
{
    public static void main(String[] args) throws Exception
    {
	// With fewer than two arguments it exits with status 1 and writes no file.
	if (args.length < 2)
	    System.exit(1);

	String filename = args[0];
	String key = args[1];
	String previous = null;

	if (args.length >= 3)
	    previous = args[2];

	File file = new File(filename);

	if (file.exists())
	    file.delete();

	file.createNewFile();
	FileWriter out = new FileWriter(filename);

	CF60Decoder cf6d = new CF60Decoder();
	ProductInfo info = cf6d.getProductInfo(key, "standalone");
	boolean valid = info.isValid();
	boolean upgrade = info.isUpgrade();
	String edition = "unknown";
	String platform = "unknown";

	// an upgrade key is only valid together with a valid previous key
	if (upgrade)
	{
	    if (previous == null)
	    {
		valid = false;
	    }
	    else
	    {
		// The previous key is tried as a version 5 key first and then parsed as a 4.5 key. For an
		// upgrade key, the written validity is the result of this check alone.
		CF50Decoder    cf5d    = new CF50Decoder();
		ProductInfo prevInfo =  cf5d.decode(previous);

		valid = prevInfo.isValid();

		if (!valid)
		{
		    new CF45Decoder();
		    valid = CF45Decoder.parse(previous);
		}
	    }
	}

	int ed = info.getEdition();

	if (ed == 2)
	{
	    edition = "Enterprise";
	}
	else if (ed == 1)
	{
	    edition = "Standard";
	}

	int plat = info.getPlatform();

	switch (plat)
	{
        case 1 :
	    platform = "windows";
	    break;

        case 2 :
	    platform = "linux";
	    break;

        case 3 :
	    platform = "solaris";
	    break;

        case 4 :
	    platform = "hpux";
	    break;

        case 5 :
	    platform = "mac";
	    break;

        case 6 :
	    platform = "multi";
	    break;
	}

	int numCPU = info.getNumCPU();
	boolean bDevNet = info.isDevNet();

	out.write("Valid="+valid+"\n");
	out.write("Upgrade="+upgrade+"\n");
	out.write("Edition="+edition+"\n");
	out.write("Platform="+platform+"\n");
	out.write("NumCPU="+numCPU+"\n");
	out.write("DevNet="+bDevNet+"\n");

	out.close();
    }
}
