package coldfusion.serverless;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Util class for Lambda changes
 */
public class ServerlessUtil {
	
	// if -Dcoldfusion.lambdaenabled is set as true. This flag will be set to true
	private static boolean lambdaEnv = false;
	
	static {
		// Read once when the class loads, so setting the property later has no effect.
		// Boolean.getBoolean gives true only when the value equals "true", ignoring case.
		lambdaEnv = (Boolean)AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				return Boolean.getBoolean("coldfusion.lambdaenabled");
			}
		});
	}
	
	public static boolean isLambdaEnv(){
		return lambdaEnv;
	} 
	
	/**
     * Maps a path to its location under the Lambda webroot, using the part after "wwwroot".
     * @param path the path to map
     * @return the path under the Lambda webroot, or null if the path has nothing after "wwwroot"
     */
    public static String getLambdaWebRootPath(String path) {
        path = path.replace('\\', '/');
		// Example: "C:\cf\wwwroot\app\a.cfm" becomes "/var/task/cfusion/wwwroot/app/a.cfm". Only
		// the text between the first and second "wwwroot" is kept. A path ending in "wwwroot"
		// gives one part, since split drops trailing empty strings, and so returns null.
		String[] relPathParts = path.split("wwwroot");
		if (relPathParts.length > 1){
			String relPath  = relPathParts[1];
			
			return "/var/task/cfusion/wwwroot" + relPath;
		}
		return null;
    }

}
