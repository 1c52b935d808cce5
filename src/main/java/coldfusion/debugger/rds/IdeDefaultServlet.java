/*
 * Answers the IDE's initial RDS request with the server's major version, a client version string
 * and a login check result. Clients whose major version is below 7, or cannot be parsed, get the
 * older fixed reply without a credential check.
 */
package coldfusion.debugger.rds;

import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;
import coldfusion.security.AuthorizedUser;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;

import java.io.IOException;

import javax.servlet.ServletException;

public class IdeDefaultServlet extends RdsServlet
{
	
	protected void processCmd(RdsRequest req, RdsResponse resp, AuthorizedUser user) throws ServletException, IOException
	{
		resp.addMetaData("-500");

		LicenseService ls = ServiceFactory.getLicenseService();
		String majorVersion = "8";
		// Falls back to 8 when no license service is available.
		if (ls != null)
			majorVersion = String.valueOf(ls.getMajorVersion());
		resp.addMetaData("ColdFusion Server Version: " + majorVersion + ", 0, 0, 0");

		String ClientVersion = req.getMetaString(1);
		
		// Takes the text before the first comma, so "7, 0, 0, 0" gives "7". A value that fails to
		// parse leaves VersionNumber at 0 and takes the older reply.
		String ClientMajorVersion = ClientVersion.substring(0,ClientVersion.indexOf(','));
		int VersionNumber = 0;
		try
        {
		  VersionNumber = Integer.valueOf(ClientMajorVersion);
        }catch(Throwable e){}		

		if (VersionNumber >= 7)
		{
			resp.addMetaData("ColdFusion Client Version: 7, 0, 0, 0");
			resp.addMetaData("1");
			
			String username = req.getUserName();
			String password = req.getPassword();
			
			// The final metadata item is "1" when checkAuthorization accepts the supplied user
			// name and password, and "0" otherwise.
			boolean bAuth = checkAuthorization(username, password);
			
			if (bAuth == false)
			{
				resp.addMetaData("0");
			}
			else
			{
				resp.addMetaData("1");		
			}
		}
		else
		{
			resp.addMetaData("ColdFusion Client Version: 4, 0, 0, 0");
			resp.addMetaData("1");
			resp.addMetaData("0");
		}
	}

	boolean isSecure()
	{
		return false;
	}
}
