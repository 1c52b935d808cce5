package coldfusion.server.j2ee;

import coldfusion.server.ServiceRuntimeException;
import coldfusion.util.OrderedProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Turns the JVM switches of sandbox security on or off in the launcher's jvm.config, so that
 * the next start of the server runs with (or without) a Java security manager and the server's
 * policy file. Without a jvm.config only the requested state is kept.
 */
public class SecurityHelper
{
    public static final String SECURITY_MANAGER_SWITCH = "-Djava.security.manager";
    public static final String POLICY_SWITCH = "-Djava.security.policy=";

    private final String jvmConfigPath;
    private final String policyFile;
    private volatile boolean sandboxSwitches;

    public SecurityHelper()
    {
        this(null, null);
    }

    /**
     * @param jvmConfigPath the jvm.config to edit, or null
     * @param policyFile the policy file the security manager is to use, or null for the JVM's
     */
    public SecurityHelper(String jvmConfigPath, String policyFile)
    {
        this.jvmConfigPath = jvmConfigPath;
        this.policyFile = policyFile;
    }

    public void setSanboxSecuritySwitches(boolean enabled)
    {
        sandboxSwitches = enabled;
        if (jvmConfigPath == null || !new File(jvmConfigPath).isFile())
            return;
        synchronized (SecurityHelper.class)
        {
            try
            {
                OrderedProperties props = JvmConfigUtils.getJVMConfig(jvmConfigPath);
                String oldArgs = props.getProperty(JvmConfigUtils.JAVA_ARGS, "").trim();
                List args = JvmConfigUtils.splitArgs(oldArgs, new ArrayList());
                Iterator it = args.iterator();
                while (it.hasNext())
                {
                    String arg = (String) it.next();
                    if (arg.equals(SECURITY_MANAGER_SWITCH) || arg.startsWith(SECURITY_MANAGER_SWITCH + "=")
                            || arg.startsWith(POLICY_SWITCH) || arg.startsWith("\"" + POLICY_SWITCH))
                        it.remove();
                }
                if (enabled)
                {
                    args.add(SECURITY_MANAGER_SWITCH);
                    if (policyFile != null)
                    {
                        String p = POLICY_SWITCH + policyFile;
                        args.add(p.indexOf(' ') >= 0 ? "\"" + p + "\"" : p);
                    }
                }
                String newArgs = JvmConfigUtils.joinArgs(args);
                if (!newArgs.equals(oldArgs))
                {
                    props.setProperty(JvmConfigUtils.JAVA_ARGS, newArgs);
                    JvmConfigUtils.storeJVMConfig(jvmConfigPath, props);
                }
            }
            catch (IOException e)
            {
                throw new ServiceRuntimeException("Unable to update " + jvmConfigPath, e);
            }
        }
    }

    /**
     * The state last asked for through setSanboxSecuritySwitches.
     */
    public boolean isSandboxSecuritySwitchOn()
    {
        return sandboxSwitches;
    }

    public String getJvmConfigPath()
    {
        return jvmConfigPath;
    }
}
