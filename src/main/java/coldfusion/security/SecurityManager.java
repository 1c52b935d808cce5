package coldfusion.security;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.rds.Encryptor;
import coldfusion.runtime.CFDummyComponent;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.FunctionPermission;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.runtime.SecurityScopeTracker;
import coldfusion.runtime.SecurityTable;
import coldfusion.runtime.SessionScope;
import coldfusion.server.ConfigMap;
import coldfusion.server.RuntimeService;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.server.SystemInfo;
import coldfusion.server.j2ee.SecurityHelper;
import coldfusion.sql.DataSourcePermission;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.lang.IncludeTag;
import coldfusion.tagext.lang.ModulePermission;
import coldfusion.util.FastHashtable;
import coldfusion.util.FileLock;
import coldfusion.util.RB;
import coldfusion.util.SHA1;
import coldfusion.wddx.Base64Encoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.io.SerializablePermission;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ReflectPermission;
import java.net.NetPermission;
import java.net.SocketPermission;
import java.security.AccessController;
import java.security.Permission;
import java.security.Permissions;
import java.security.Policy;
import java.security.SecurityPermission;
import java.sql.SQLPermission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyPermission;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.servlet.jsp.tagext.Tag;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

public final
class SecurityManager
    extends   ServiceBase
    implements SecurityService
{
    public final Map getContexts() {
	return contexts;
    }

    public final BasicPolicy getBasicPolicy() {	
	return basic_policy;
    }

    public final boolean isJvmSecurityEnabled() {
    return (System.getSecurityManager() != null);
    }
  
    public final void setSandboxSecurityEnabled(boolean enabled)
    {
	authenticateAdmin();
	_sbsEnabled = enabled;
	config.put("sbs.security.enabled", (enabled ? Boolean.TRUE : Boolean.FALSE));
    }
    
    public final boolean isSandboxSecurityEnabled()
    {
	return _sbsEnabled;
    }

    public final void checkPermission(Permission perm)
    {
	boolean mustCheck = ( _sbsEnabled && 
	                 perm != null &&
	                 isJvmSecurityEnabled() );
	
	if(mustCheck)
	{ 
	    AccessController.checkPermission(perm);
	}
    }

    public final boolean isAdminSecurityEnabled() 
    {
	return adminSecurityEnabled;
    }

    public final boolean isRdsSecurityEnabled() 
    {
	return rdsSecurityEnabled;
    }

    public final boolean isAdminUserIdRequired() 
    {
        return adminUserIdRequired;
    }

    public final String getRootAdminUserId() 
    {
      return rootAdminUserId;
    }

    public final String getAllowedAdminIPList()
    {
        Object ips = (config == null) ? null : config.get("allowedAdminIPList");
        return (ips == null) ? "" : ips.toString();
    }

    public final void setAdminUserIdRequired(boolean required) {
        authenticateAdmin();
        adminUserIdRequired = required;
	config.put("admin.userid.required", (required ? Boolean.TRUE : Boolean.FALSE));
    }

    public final List getAllAdminRoles() {
        authenticateAdmin();

        List rolesList = rolesStore.getAllRoles();
        rolesList.remove(CF_ADMIN_DEFAULT);

        return rolesList;
    }

    public final String getL10NRoleName(String role, String locale) {
        String roleName = null;
        
        Locale lc = new Locale(locale);

        try {
            roleName = RB.getMessage(this, RB_ROLENAMES, lc, role, null);
        } catch (MissingResourceException e) {
            // just do nothing, we'll try looking in a resource bundle specific to the custom roles
        }
        if (roleName == null) {
            // couldn't find it in roleNames.properties, try looking for resource bundle specific to the custom roles
            try {
                ResourceBundle bundle = ResourceBundle.getBundle(RB_CUSTOM_ROLES, lc);
                if (bundle != null) {
                    roleName = bundle.getString(role);                    
                }
            } catch (MissingResourceException e) {
                // do nothing
            }
        }

        if (roleName == null) {
            // if all else fails, just return back the role id
            roleName = role;
        }

        return roleName;
    }

    public final void setUseSingleRdsPassword(boolean enabled) 
    {
	authenticateAdmin();
	useSingleRdsPassword = enabled;
	config.put("rds.security.usesinglerdspassword", (enabled ? Boolean.TRUE : Boolean.FALSE));
    }

    public final boolean getUseSingleRdsPassword() 
    {
	return useSingleRdsPassword;
    }

    public final void setAdminSecurityEnabled(boolean enabled) 
    {
	authenticateAdmin();
	adminSecurityEnabled = enabled;
	config.put("admin.security.enabled", (enabled ? Boolean.TRUE : Boolean.FALSE));
    }

    public final void setRdsSecurityEnabled(boolean enabled) 
    {
	authenticateAdmin();
	rdsSecurityEnabled = enabled;
	config.put("rds.security.enabled", (enabled ? Boolean.TRUE : Boolean.FALSE));
    }

    private void savePasswordFile() 
    {
        boolean isFileLock = false;
        try
        {
            RuntimeService runtime = ServiceFactory.getRuntimeService();
            isFileLock = runtime.isFileLockEnabled();
        }
        catch(Exception e)
        {
            isFileLock = false;
        }
        if(!isFileLock)
            savePasswordFileWithoutLock();
        else
            savePasswordFileWithLock();
    }

    private void savePasswordFileWithoutLock()
    {
        Properties props = new Properties();

        if ( isEncrypted ) 
        {
            props.put("encrypted", "true");
        } 
        else 
        {
            props.put("encrypted", "false");
        }
        
        props.put("password", password);
        props.put("rdspassword", rdspassword);

        FileOutputStream out = null;

        try 
        {
            out = new FileOutputStream(password_file);
            props.store(out, null);
        } 
        catch (Exception ex) 
        {
            throw new ServiceRuntimeException(ex);
        } 
        finally 
        {
            if ( out != null ) 
            {
                try 
                {
                    out.close();
                    passwordLastModified = password_file.lastModified();
                } 
                catch (IOException ex) 
                {
                }
            }
        }
    }

    private void savePasswordFileWithLock()
    {
        FileLock fileLock = new FileLock(password_file.getParent(), password_file.getName());
        try
        {
            fileLock.obtain();// Locks File
            savePasswordFileWithoutLock(); 
        }
        catch(Exception e)
        {
            throw(new ServiceRuntimeException(e));
        }
        finally
        {
            fileLock.release();//UnLocks
        }
    }


    public final HashMap getCompiledCrossSiteScriptPatterns() {
      return CompiledCrossSiteScriptPatterns;
    }

    public final void setAdminPassword(String newPassword) 
    {
        authenticateAdmin();

        if (isRootAdminUser()) {
            try 
            {
                password = CFPage.Hash(newPassword, "SHA-1");
                savePasswordFile();
            } 
            catch (java.io.IOException ex) 
            {
                logger.error("Unable to write password file", ex);
            }
        } else {
            AuthorizedUser user = getAuthorizedUser(UserUtils.getAuthUser());
            user.password = newPassword;
            setAuthorizedUser(user);
        }
    }

    private String getRootAdminPassword()
    {
        return password;
    }

    private String getAdminPassword(String userId) 
    {
        String adminPassword;

        if (userId.equalsIgnoreCase(rootAdminUserId)) {
            adminPassword = getRootAdminPassword();
        } else {
            try {
                AuthorizedUser user = getAuthorizedUser(userId);
                adminPassword = user.password;
            } catch (AuthorizedUserNotFound e) {
                adminPassword = null;
            }
        }

        return adminPassword;
    }

    public final void setRdsPassword(String newPassword) 
    {
	authenticateAdmin();
        rdspassword = encrypt(newPassword);
      	savePasswordFile();
    }

    public final boolean checkAdminPassword(String clientHash, String salt) 
    {
        return checkAdminUserIdPassword(rootAdminUserId, clientHash, salt);
    }

    public final boolean checkAdminPassword(String password) 
    {
        return checkAdminUserIdPassword(rootAdminUserId, password);
    }

    public final boolean checkAdminUserIdPassword(String userId, String clientHash, String salt)
    {
        if (!adminUserIdRequired && !userId.equalsIgnoreCase(rootAdminUserId)) {
            return false;
        }
	Long saltTime;
	try {
	    saltTime = new Long(salt);
	} catch (NumberFormatException e) {
	    return false;
	}
	long date = saltTime.longValue();
	if ( (System.currentTimeMillis() - date) > LOGININTERVAL ) 
        {
	    return false;
	}

        String password = getAdminPassword(userId);
        if (password == null) {
            return false;
        }
	String currentHash = SHA1.hex_hmac_sha1(salt, password);

	if ( clientHash.equals(currentHash) ) 
        {
	    return true;
	} 
        else 
        {
            return false;
	}
    }

    public final boolean checkAdminUserIdPassword(String userId, String password) 
    {
        if (!isAdminUserIdRequired()) {
            if (userId != null && !userId.equals("")) {
                if (!userId.equalsIgnoreCase(rootAdminUserId)) return false;
            } else {
                userId = rootAdminUserId;
            }
        }
        return checkUserIdPassword(userId, password);
    }

    public final boolean checkRDSUserIdPassword(String userId, String password)
    {
        if (userId != null && !userId.equalsIgnoreCase(rootAdminUserId)) {
            return checkUserIdPassword(userId, password);
        } else {
            boolean isValid = checkRdsPassword(password);
            if (!isValid) {
              try {
                String dp = Encryptor.decrypt(password);
                isValid = checkRdsPassword(dp);
              } catch (Exception ex) { 
                // Do nothing
              }
            }
            if (!isValid) {
                isValid = checkAdminPassword(password);
            }
            return isValid;
        }
    }

    private boolean checkUserIdPassword(String userId, String password) 
    {
        if ( (password == null) || (userId == null) ) return false;
        String storedPassword = getAdminPassword(userId);
        if (storedPassword == null) return false;
        try {
            String hashedPassword = CFPage.Hash(password, "SHA-1");
            if (!storedPassword.equals(hashedPassword))
                return false;
            else
                return true;
        } catch (java.io.IOException ex) {
            return false;
        }
    }
    
    public final boolean isAdminUser() 
    {
        String adminHash = getAdminPassword(UserUtils.getAuthUser());
        return UserUtils.isUserInRole("CFAdmin" + adminHash);
    }

    public final boolean isRootAdminUser()
    {
      return UserUtils.getAuthUser().equals(getRootAdminUserId()) && isAdminUser();
    }

    public final boolean checkRdsPassword(String password) 
    {
	return rdspassword.equals(encrypt(password));
    }

    private String encrypt(String plainText) 
    {
	if ( plainText != null && plainText.length() > 0 ) 
        {
	    String secKey = CFPage.generate3DesKey(seedval);
	    return CFPage.Encrypt(plainText, secKey, "DESede");
	} 
        else 
        {
	    return plainText;
	}
    }

    public final boolean checkAuthorizedUsers(String username, String password) 
    {
        AuthorizedUser user = getAuthorizedUser(username);
        String pwd;

        try 
        {
            pwd = CFPage.Hash(password, "SHA-1");
        } 
        catch (java.io.IOException ex) 
        {
            return false;
        }
        return (user.username.equalsIgnoreCase(username) && user.password.equals(pwd));
    }

    public final Vector getRoles(String adminUserId) {
	AuthorizedUser user = getAuthorizedUser(adminUserId);
        return user.roles;
    }
    
    public final FastHashtable getAuthorizedUsers() 
    {
	authenticateAdmin();
	return AuthorizedUsers;
    }

    public final AuthorizedUser getAuthorizedUser(String username) throws AuthorizedUserNotFound {
        if ( AuthorizedUsers.containsKey(username) ) {
            return new AuthorizedUser((Map)AuthorizedUsers.get(username), contexts);
        } else {
            throw new AuthorizedUserNotFound(this, username);
        }
    }

    public final void setAuthorizedUser(AuthorizedUser user) {
        boolean allowAdminAccess = user.roles.contains(ROLE_ADMINISTRATOR);
        boolean allowRDSAccess = user.roles.contains(ROLE_RDS);
        boolean allowAdminAPIAccess = user.roles.contains(ROLE_ADMINAPI);
        setAuthorizedUser(user.username, user.password, user.description, allowAdminAccess, allowRDSAccess, allowAdminAPIAccess, user.sandboxes, user.roles);
    }

    public final void setAuthorizedUser(String username, String password, String description, 
                                        boolean allowAdminAccess, boolean allowRDSAccess, boolean allowAdminAPIAccess,
                                        Vector sandboxes, Vector roles)
    {
	authenticateAdmin();

        try {	
            HashMap user = new HashMap();
            user.put("username", username);
            user.put("description", description);
            user.put("sandboxes", sandboxes);

            // update role assignments as needed
            if (!allowAdminAccess) {
                roles.remove(ROLE_ADMINISTRATOR);
            } else if (allowAdminAccess && !roles.contains(ROLE_ADMINISTRATOR)) {
                roles.add(ROLE_ADMINISTRATOR);
                allowAdminAPIAccess = true;
            }
            
            if (!allowRDSAccess) {
                roles.remove(ROLE_RDS);
            } else if (allowRDSAccess && !roles.contains(ROLE_RDS)) {
                roles.add(ROLE_RDS);
            }
            
            if (!allowAdminAPIAccess) {
                roles.remove(ROLE_ADMINAPI);
            } else if (allowAdminAPIAccess && !roles.contains(ROLE_ADMINAPI)) {
                roles.add(ROLE_ADMINAPI);
            }            
            user.put("roles", roles);

            try {
                AuthorizedUser origUser = getAuthorizedUser(username);
    
                if (!origUser.password.equals(password)) {
                    user.put("password", CFPage.Hash(password, "SHA-1"));
                } else {
                    user.put("password", password);
                }
            } catch (AuthorizedUserNotFound ex) {
                user.put("password", CFPage.Hash(password, "SHA-1"));
            }

            AuthorizedUsers.put(username, user);

            config.put("AuthorizedUsers", AuthorizedUsers);

            store();

        } catch (java.io.IOException io) {
            throw new ServiceRuntimeException(io);
        } catch (ServiceException ex) {
            throw new ServiceRuntimeException(ex);
        } 
    }

    public final void deleteAuthorizedUser(String username) 
    {
        authenticateAdmin();

        if ( AuthorizedUsers.containsKey(username) ) {
            AuthorizedUsers.remove(username);
            
            try {
                config.put("AuthorizedUsers", AuthorizedUsers);
                store();
            } catch (ServiceException ex) {
                throw new ServiceRuntimeException(ex);
            }
        } else {
            throw new AuthorizedUserNotFound(this, username);
        }
    }
    public final boolean canAccessPage( String page ) 
    {
        boolean canAccess = false;

        if (isRootAdminUser()) {
            canAccess = true;
        } else {
            ArrayList rolesForPage = rolesStore.getRolesAllowedForPage(page);
            if (rolesForPage != null) {
                canAccess = UserUtils.isUserInRoleList(rolesForPage);
            }

            if (!canAccess) { // still haven't found permission, so lets check for an entry in the paths
                ArrayList rolesForPath = rolesStore.getRolesAllowedForPagePath(page);
                if (rolesForPath != null) {
                    canAccess = UserUtils.isUserInRoleList(rolesForPath);
                }
            }
        }
        
        return canAccess;
    }

    public final boolean canAccessAdministrator() 
    {
        return isRootAdminUser() || UserUtils.isUserInRole(ROLE_ADMINISTRATOR);
    }

    public final boolean canAccessRDS() 
    {        
        return isRootAdminUser() || UserUtils.isUserInRole(ROLE_RDS);
    }

    public final boolean canAccessRDS(String userId) 
    {
	if ( userId.equals(getRootAdminUserId()) ) 
        {
	    return true;
	} 
        else 
        {
	    Vector roles = getAuthorizedUser(userId).roles;
	    return roles.contains(ROLE_RDS);
	}
    }

    public final synchronized void load() throws ServiceException 
    {
        loadSecurity();

        if (isSandboxSecurityEnabled() && System.getSecurityManager() == null) 
        {
          try 
          {
            System.setSecurityManager(new java.lang.SecurityManager());
          } 
          catch (Exception e) 
          {
            // ignore error
          }
        }
       	jvmSecurityEnabled = (System.getSecurityManager() != null);
	
	loadPassword();
        loadRoles();
    }

    private void loadSecurity() throws ServiceException 
    {
        try
        {
            ConfigMap newConfig = (ConfigMap)deserialize(file);
            setSettings(newConfig);
        }
        catch ( Exception ex )
        {
            throw new ServiceException(ex);
        }
    }

    private void loadPassword() 
    {
        // if there is no password file yet, use the defaults
        Properties props = new Properties();
        FileInputStream in = null;
        
        try 
        {
            in = new FileInputStream(password_file);
            props.load(in);
        } 
        catch (Exception ex ) 
        {
            if (password_file.exists())
                throw new ServiceRuntimeException("Unable to read password file", ex);
            props.put("encrypted", "false");
            props.put("password", "admin");
            props.put("rdspassword", "rds");
        }
        finally
        {
            if (in != null) try { in.close(); } catch (IOException e) {}
        }

        if ( "true".equalsIgnoreCase(props.getProperty("encrypted").trim()) ) 
        {
            this.password = props.getProperty("password");
            this.rdspassword = props.getProperty("rdspassword");
            this.isEncrypted = true;
        } 
        else 
        {
            try 
            {
                this.password = CFPage.Hash(props.getProperty("password"), "SHA-1");
                this.rdspassword = encrypt(props.getProperty("rdspassword"));
	        this.isEncrypted = true;
                savePasswordFile();
            } 
            catch (java.io.IOException ex) 
            {
                logger.error("Unable to write password file", ex);
                throw new ServiceRuntimeException("Unable to write password file", ex);
            }
        }
    }
    
    private void loadRoles() {
        rolesStore.reset();
        
        // load CF roles
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        
        InputStream builtInRolesStream = cl.getResourceAsStream(CF_ROLES_FILE);
        try {
            if (builtInRolesStream == null) throw new FileNotFoundException(CF_ROLES_FILE);
            Properties cfRolesProps = new Properties();
            cfRolesProps.load(builtInRolesStream);
            rolesStore.load(cfRolesProps);
        } catch (IOException e) {
            logger.error("Failed to load built-in roles. Login will be possible only by root administrator.", e);
        } finally {
            if (builtInRolesStream != null) try { builtInRolesStream.close(); } catch (IOException e) {}
        }

        // load custom roles, if there are any
        InputStream customRolesStream = null;
        try {
            customRolesStream = new FileInputStream(customRolesFile);
            Properties customRolesProps = new Properties();
            customRolesProps.load(customRolesStream);
            rolesStore.load(customRolesProps);
        } catch (FileNotFoundException e) {
            logger.debug("Custom roles file not found, custom roles not loaded.");
        } catch (IOException e) {
            logger.error("Error loading custom roles file. Custom admin pages will be accessible only by root administrator.", e);
        } finally {
            if (customRolesStream != null) try { customRolesStream.close(); } catch (IOException e) {}
        }

        this.customRolesLastModified = customRolesFile.lastModified();
    }
    
    private Hashtable map2Permissions()
    {
        StringBuffer buffer = new StringBuffer();
        Hashtable permissionsByUser = new Hashtable();
        Iterator it = contexts.keySet().iterator();

        while ( it.hasNext() ) {
            String key = ( String )it.next();
            ConfigMap sandboxes = ( ConfigMap )contexts.get( key);
            Iterator sandboxIt = sandboxes.keySet().iterator();

            while ( sandboxIt.hasNext() ) 
            {
                String sandbox = ( String )sandboxIt.next();
                List value = ( List )sandboxes.get( sandbox);
                Permissions perms = new Permissions();
                if (value.size() != 0) 
                {
                    for ( int i = 0; i < value.size(); i++ ) 
                    {
                        ConfigMap map = ConfigMap.toConfigMap(value.get(i));
                        map.init( this, "permission");
                        String name = ( String )map.get("class");
                        String target = ( String )map.get("target");
                        String action = ( String )map.get("action");
                        try 
                        {
                            if ( "java.net.NetPermission".equals( name ) )
                            {
                                perms.add( new NetPermission( target ) );
                            }
                            else
                                if ( "java.util.PropertyPermission".equals( name ) )
                                {
                                    perms.add( new PropertyPermission( target, action ) );
                                }
                                else
                                    if ( "java.lang.reflect.ReflectPermission".equals( name ) )
                                    {
                                        perms.add( new ReflectPermission( target ) );
                                    }
                                    else
                                        if ( "java.lang.RuntimePermission".equals( name ) )
                                        {
                                            perms.add( new RuntimePermission( target ) );
                                        }
                                        else
                                            if ( "java.security.SecurityPermission".equals( name ) )
                                            {
                                                perms.add( new SecurityPermission( target ) );
                                            }
                                            else
                                                if ( "java.io.SerializablePermission".equals( name ) )
                                                {
                                                    perms.add( new SerializablePermission( target ) );
                                                }
                                                else
                                                    if ( "java.sql.SQLPermission".equals( name ) )
                                                    {
                                                        perms.add( new SQLPermission( target ) );
                                                    }
                                                    else
                                                        if ( "java.io.FilePermission".equals( name ) )
                                                        {
                                                            perms.add( new FilePermission( target, action ) );
                                                        }
                                                        else
                                                            if ( "java.net.SocketPermission".equals( name ) )
                                                            {
                                                                perms.add( new SocketPermission( target, action ) );
                                                            }
                                                            else
                                                                if ( "coldfusion.tagext.GenericTagPermission".equals( name ) )
                                                                {
                                                                    perms.add( new GenericTagPermission( target ) );
                                                                }
                                                                else
                                                                    if ( "coldfusion.runtime.FunctionPermission".equals( name ) )
                                                                    {
                                                                        perms.add( new FunctionPermission( target ) );
                                                                    }
                                                                    else
                                                                    if( "coldfusion.sql.DataSourcePermission".equals( name ) )
                                                                    {
                                                                        perms.add( new DataSourcePermission( target ) );
                                                                    }
                                                                    else
                                                                     if( "coldfusion.tagext.lang.ModulePermission".equals( name ) )
                                                                     {
                                                                        perms.add(new ModulePermission(target));
                                                                     }
                                                                      
                        }
                        catch ( Throwable t ) 
                        {
                            value.remove( i );
                            i--;
                            buffer.append( t.getLocalizedMessage() );
                            buffer.append( ' ' );
                        }
                    }
                }

                String libPath = rootDir + java.io.File.separatorChar + "lib" + java.io.File.separatorChar + '-';
                perms.add(new FilePermission( libPath, "read" ));

                permissionsByUser.put(sandbox, perms);
            }
        }
        if ( buffer.length() == 0 ) 
        {
            return permissionsByUser;
        } 
        else 
        {
            throw new IllegalArgumentException( buffer.toString() );
        }
    }
    
    public synchronized void store()
	throws ServiceException
    {
	Hashtable policy_info = map2Permissions();
	if ( _sbsEnabled && basic_policy != null ) {
	    basic_policy.setNewPermissions( policy_info );
	}
	serialize(config, file);
	helper.setSanboxSecuritySwitches(_sbsEnabled);
    }
    
    public final Map getSettings() 
    {
	authenticateAdmin();
	return config;
    }

    public final void setSettings( Map newConfig ) throws ServiceException 
    {
	authenticateAdmin();
        try 
        {
	    if ( newConfig instanceof ConfigMap )
	    {
		config = ( ConfigMap )newConfig;
	    }
	    else
	    {
		config = new ConfigMap();
		config.putAll( newConfig );
		
		config.setConfigMapListener(this);
		store();
	    }

	    adminSecurityEnabled = ((Boolean) config.get("admin.security.enabled")).booleanValue();
	    rdsSecurityEnabled = ((Boolean) config.get("rds.security.enabled")).booleanValue();
	    if (config.containsKey("rds.security.usesinglerdspassword"))
	    {
		useSingleRdsPassword = ((Boolean) config.get("rds.security.usesinglerdspassword")).booleanValue();
	    }
            adminUserIdRequired = (config.containsKey("admin.userid.required") && ((Boolean) config.get("admin.userid.required")).booleanValue());
            rootAdminUserId = (String)config.get("admin.userid.root");
            if (rootAdminUserId == null) {
                rootAdminUserId = DEFAULT_ROOT_ADMIN_USER_ID;
            }
            rootAdminUserId = rootAdminUserId.trim();
            try 
            {
		       _sbsEnabled = ((Boolean) config.get("sbs.security.enabled")).booleanValue();
	    } catch (NullPointerException e) {
                _sbsEnabled = jvmSecurityEnabled;
            }

            ConfigMap crossSiteScriptPatterns = (ConfigMap)config.get("CrossSiteScriptPatterns");
            HashMap newPatterns = new HashMap();
            if(crossSiteScriptPatterns != null)
           {
               Iterator itr = crossSiteScriptPatterns.keySet().iterator();
               while(itr.hasNext())
               {
                   String item = (String)itr.next();
                   try{
                       Pattern pattern = compiler.compile(item, Perl5Compiler.CASE_INSENSITIVE_MASK);
                       newPatterns.put(pattern, crossSiteScriptPatterns.get(item));
                   }
                   catch(Exception ex){
                       logger.error(ex.getMessage(), ex);
                   }
               }
           }
            CompiledCrossSiteScriptPatterns = newPatterns;

             AuthorizedUsers=(FastHashtable)config.get("AuthorizedUsers");
             if (AuthorizedUsers == null) {
                 AuthorizedUsers = new FastHashtable();
             }

	    contexts = (ConfigMap)config.get("contexts");
	    contexts.init( this, "appcontexts"); 
	    initMap( contexts, "contexts");

	    Hashtable policy_info = map2Permissions();

	    if ( isSandboxSecurityEnabled() ) 
	    {
		try 
		{
		    if ( basic_policy == null )
		    {
			basic_policy = new BasicPolicy( Policy.getPolicy(), policy_info );
			Policy.setPolicy( basic_policy );
		    }
		    else
		    {
			basic_policy.setNewPermissions(policy_info);
		    }
		}
		catch ( Exception e ) 
		{
		    CFLogs.SERVER_LOG.error( RB.getString(this, "SecurityManager.policyNotSet"), e );
		    jvmSecurityEnabled = false;
		    _sbsEnabled = false;
		}
	    }

	    Iterator i = contexts.values().iterator();
	    while( i.hasNext() )
	    {
		((ConfigMap)i.next()).setConfigMapListener(this);
	    }

	    contexts.setConfigMapListener(this);
	    config.setConfigMapListener(this);
		
        } catch ( Exception ex ) {
            throw new ServiceException(ex);
        }
    }

    public final Map getResourceBundle() 
    {
        if ( rb == null ) 
        {
            rb = new HashMap();

            rb.put("permission.keys", "class,target,action");
            rb.put("permission.types", "java.lang.String,java.lang.String,java.lang.String");
            rb.put("permission.formats", "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter");

            rb.put("appcontexts.keys", "");
            rb.put("appcontexts.types", "coldfusion.server.ConfigMap");
            rb.put("appcontexts.formats", "coldfusion.server.MapFormatter");
            rb.put( "appcontexts.value", "contexts");
            rb.put("contexts.keys", "");
            rb.put("contexts.types", "coldfusion.server.ConfigMap");
            rb.put("contexts.formats", "coldfusion.server.MapFormatter");
            rb.put( "contexts.value", "");
            rb.put("CrossSiteScriptPatterns.keys", "");
            rb.put("CrossSiteScriptPatterns.types", "coldfusion.server.ConfigMap");
            rb.put("CrossSiteScriptPatterns.formats", "coldfusion.server.MapFormatter");
            rb.put( "CrossSiteScriptPatterns.value", "");
            rb.put("authorizedUsers.keys", "");
            rb.put("authorizedUsers.types", "coldfusion.server.ConfigMap");
            rb.put("authorizedUsers.formats", "coldfusion.server.MapFormatter");
            rb.put( "authorizedUsers.value", "");
        }

        return rb;
    }

    public SecurityManager( File configFile,
			    File password_file, File customRolesFile,
			    String rootDir,
                            SecurityHelper helper )
    {
	this.file = configFile;
	this.password_file = password_file;
        this.customRolesFile = customRolesFile;
	this.rootDir = rootDir;

        this.helper = helper;
        
        setWatchFile(file);
        setWatchFile(password_file);
        setWatchFile(customRolesFile);
    }
    private String rootDir;
    private static Logger logger = CFLogs.SERVER_LOG;
    private File file;
    private SecurityHelper helper;
    private ConfigMap contexts;
    private ConfigMap config;
    private FastHashtable AuthorizedUsers;
    private volatile HashMap CompiledCrossSiteScriptPatterns = new HashMap();
    PatternCompiler compiler = new Perl5Compiler();

    private File customRolesFile;
    private File password_file;
    private String password;
    private String rdspassword;
    private boolean isEncrypted;
    private boolean jvmSecurityEnabled = false;
    private boolean _sbsEnabled = false;
    private boolean adminSecurityEnabled = true;
    private boolean rdsSecurityEnabled = true;
    private boolean useSingleRdsPassword = true;
    private String seedval = "SEED_VALUE_PLACEHOLDER";
    private long passwordLastModified = 0;
    private long customRolesLastModified = 0;
    private BasicPolicy basic_policy;

    private boolean adminUserIdRequired = false;
    private String rootAdminUserId = null;

    private RolesStore rolesStore = new RolesStore();

    public static final Permission FILE_EXISTS = new FunctionPermission("fileexists");
    public static final Permission DIR_EXISTS = new FunctionPermission("directoryexists");
    public static final Permission EXP_PATH = new FunctionPermission("expandpath");
    public static final Permission DIR_FROM_PATH = new FunctionPermission("getdirectoryfrompath");
    public static final Permission FILE_FROM_PATH = new FunctionPermission("getfilefrompath");
    public static final Permission TEMP_DIR = new FunctionPermission("gettempdirectory");
    public static final Permission TEMP_FILE = new FunctionPermission("gettempfile");
    public static final Permission TEMPLATE_PATH = new FunctionPermission("gettemplatepath");
    public static final Permission BASE_TEMPLATE_PATH = new FunctionPermission("getbasetemplatepath");
    public static final Permission SET_PROFILE_STRING = new FunctionPermission("setprofilestring");
    public static final Permission GET_PROFILE_STRING = new FunctionPermission("getprofilestring");
    public static final Permission CREATE_OBJECT = new FunctionPermission("createobject");
    public static final Permission CREATE_COM_OBJECT = new FunctionPermission("createobject(com)");
    public static final Permission CREATE_JAVA_OBJECT = new FunctionPermission("createobject(java)");
    public static final Permission CREATE_WS_OBJECT = new FunctionPermission("createobject(webservice)");
    public static final Permission CREATE_CORBA_OBJECT = new FunctionPermission("createobject(corba)");
    public static final Permission CREATE_DOTNET_OBJECT = new FunctionPermission("createobject(.net)");
    public static final Permission SEND_GATEWAY_MESSAGE = new FunctionPermission("sendgatewaymessage");
    public static final Permission GET_GATEWAY_HELPER = new FunctionPermission("getgatewayhelper");
    public static final Permission GET_PRINTER_INFO = new FunctionPermission("getprinterinfo");
    
    static final String CF_ROLES_FILE = "coldfusion/security/roles.properties";

    static final String RB_ROLENAMES = "rolenames"; 
    public static final String CUSTOM_ROLES_FILE = "customroles.properties";
    static final String RB_CUSTOM_ROLES = "customrolenames";
    public static final String ROLE_ADMINISTRATOR = "coldfusion.administrator";
    public static final String ROLE_RDS = "coldfusion.rds";
    public static final String ROLE_ADMINAPI = "coldfusion.adminapi";
    static final String DEFAULT_ROOT_ADMIN_USER_ID = "admin";
    private static final String CF_ADMIN_DEFAULT = "coldfusion.admindefault";
    
    // 1 minute
    private static final int LOGININTERVAL = 60 * 1000;

    public static final class UnauthenticatedCredentialsException extends SecurityException 
    {
	public UnauthenticatedCredentialsException(SecurityManager manager) 
        {
	    this.manager = manager;
	}
	private final SecurityManager manager;
    }
    
    public static final class AuthorizedUserNotFound extends NeoException
    {
	public AuthorizedUserNotFound( SecurityManager manager, String username )
	{
	    this.manager = manager;
	    this.username = username;
	}
	
	public final String username;
	private final SecurityManager manager;
    }

    private static String slash = java.io.File.separator;

    private static String [] admin_pages = { slash + "CFIDE" + slash + "administrator" + slash + "Application.cfm",
					     slash + "CFIDE" + slash + "administrator" + slash + "filedialog" + slash + "archivefilebrowser.cfm",
					     slash + "CFIDE" + slash + "administrator" + slash + "filedialog" + slash + "index.cfm",
					     slash + "CFIDE" + slash + "componentutils" + slash + "Application.cfm",
             slash + "CFIDE" + slash + "adminapi" + slash + "_datasource" + slash + "setdsn.cfm",
             slash + "CFIDE" + slash + "adminapi" + slash + "_datasource" + slash + "geturldefaults.cfm",
             slash + "CFIDE" + slash + "adminapi" + slash + "_datasource" + slash + "formatjdbcurl.cfm",
             slash + "CFIDE" + slash + "adminapi" + slash + "_datasource" + slash + "getaccessdefaultsfromregistry.cfm",
             slash + "CFIDE" + slash + "adminapi" + slash + "_datasource" + slash + "setmsaccessregistry.cfm",
             slash + "CFIDE" + slash + "adminapi" + slash + "_datasource" + slash + "setsldatasource.cfm"
    };
    private static String [] adminapi_cfcs = { slash + "CFIDE" + slash + "adminapi" + slash + "administrator.cfc",
                                               slash + "CFIDE" + slash + "adminapi" + slash + "base.cfc",
                                               slash + "CFIDE" + slash + "adminapi" + slash + "datasource.cfc",
                                               slash + "CFIDE" + slash + "adminapi" + slash + "debugging.cfc",
                                               slash + "CFIDE" + slash + "adminapi" + slash + "eventgateway.cfc",
                                               slash + "CFIDE" + slash + "adminapi" + slash + "extensions.cfc",
                                               slash + "CFIDE" + slash + "adminapi" + slash + "mail.cfc",
                                               slash + "CFIDE" + slash + "adminapi" + slash + "runtime.cfc",
                                               slash + "CFIDE" + slash + "adminapi" + slash + "security.cfc",
                                               slash + "CFIDE" + slash + "adminapi" + slash + "serverinstance.cfc"
                                             };
    
    public final String getAdminHash(String adminUserId, Object context)
    {
        if ( ! ( context instanceof NeoPageContext) ) 
        {
            throw new UnauthenticatedCredentialsException(this);
        }
        
        Object thePage = ( ( NeoPageContext )context ).getPage();
        Tag pageParent = ( ( CfJspPage )thePage ).parent;
        if(thePage instanceof CfJspPage && pageParent instanceof IncludeTag) {
                IncludeTag thisTag = (IncludeTag)pageParent;
		String canonicalLocation = thisTag.getCanonicalLocation();
                for (int i = 0; i < admin_pages.length; i++) {
                    String adminPage = admin_pages[i];
                    if (canonicalLocation.regionMatches(SystemInfo.isWindows(), canonicalLocation.length() - adminPage.length(), adminPage, 0, adminPage.length())) {
                        return getAdminPassword(adminUserId);
                    }
                }
	} else if(thePage instanceof CFDummyComponent) {
                String pagePath = (((CfJspPage)thePage).getPagePath());
                for (int i = 0; i < adminapi_cfcs.length; i++) {
                    String cfc = adminapi_cfcs[i];
                    if (pagePath.regionMatches(SystemInfo.isWindows(), pagePath.length() - cfc.length(), cfc, 0, cfc.length())) {
                        return getAdminPassword(adminUserId);
                    }
                }
        } else {
            throw new UnauthenticatedCredentialsException(this);
        }

        // the calling page is not one of the known admin pages
        throw new UnauthenticatedCredentialsException(this);
    }

    public final void authenticateAdmin()
    {
        FusionContext fContext = FusionContext.getCurrent();
        
        if( fContext == null )
        {
            return;
        } 
	if ( ! isAdminSecurityEnabled() )
	{
	    return;
	}

	String disableAuthentication = fContext.getServletContext().getInitParameter("coldfusion.securityservice.disableadminauthentication");
	if (disableAuthentication != null && disableAuthentication.equalsIgnoreCase("true")) {
	    return;
	}
        Object passwd = null;
        Object userid = null;  
        passwd = fContext.pageContext.findAttribute("cflogin.password");
        if(passwd == null)
        {
            String auth = null;
	    Scope sessionScope = (Scope)fContext.pageContext.findAttribute("session");
	    if(sessionScope instanceof SessionScope)
		auth = (String) sessionScope.get("CFAUTHORIZATION");
	    if(auth == null) 
		auth = SecurityScopeTracker.getSecurityCookie(fContext.pageContext); 
            if(auth == null)
            {
                passwd = fContext.getSecurePassword();
                if(passwd != null)
                { 
                    userid = fContext.getSecureUsername();
                }
		else {
		    passwd = fContext.pageContext.findAttribute("j_password");
		    if (passwd != null) {
			userid = fContext.pageContext.findAttribute("j_username");
		    } 
		    else {
			String basicHeader = fContext.getRequest().getHeader("authorization");
			if(basicHeader != null)
			{
			    int index = basicHeader.indexOf(" ");
			    if(index != -1)
				auth = basicHeader.substring(index + 1);
			}	
		    }		
		}
            }
            else
            {
                SecurityTable tab = SecurityScopeTracker.getInstance().getSecurity(fContext.pageContext);
                if(tab != null)
                {
                    userid = tab.getUserName();
                    passwd = tab.getPassword();
                }
            }
            if ( (passwd == null || userid == null && isAdminUserIdRequired()) && auth != null)
            {
                String decodedAuth = null;
                try 
                {
                     decodedAuth = new String(Base64Encoder.decode(auth), "utf-8");
                }
                catch( UnsupportedEncodingException uce)
                {
                     decodedAuth = new String(Base64Encoder.decode(auth));
                }
                int index = decodedAuth.indexOf(":");
                if(index != -1)
                {
                    userid = decodedAuth.substring(0, index);
                    passwd = "";
                    if( index + 1 != decodedAuth.length()) {
                        int secIndex = decodedAuth.indexOf(":", index + 1); 
                        if(secIndex == -1)
                            passwd = decodedAuth.substring(index + 1); 
                        else if (secIndex + 1 !=decodedAuth.length())
                            passwd = decodedAuth.substring(index + 1, secIndex);
                    }
                }
            }

        }
        
        if(passwd != null)
        {
            boolean isAdmin = false;
            if (isAdminUserIdRequired() && userid != null) {
                isAdmin = checkAdminUserIdPassword(userid.toString(), passwd.toString());
            } else if (!isAdminUserIdRequired()) {
                isAdmin = checkAdminPassword(passwd.toString());
            }
            if (!isAdmin)
            {
                try 
                {
                    String encpwd = CFPage.Hash(Encryptor.decrypt(passwd.toString()), "SHA-1");
                    if (!encpwd.equals(password))
                       throw new UnauthenticatedCredentialsException(this);
                }   
                catch (Exception ex)   
                {
                       throw new UnauthenticatedCredentialsException(this);
                }    
            }
        }
        else
            throw new UnauthenticatedCredentialsException(this);

	
    }
    public final synchronized void filesModified(List modifiedFiles)
    {
        Iterator itr = modifiedFiles.iterator();
        while(itr.hasNext())
        {
            File modifiedFile = (File)itr.next();
            try
            {
                String name = modifiedFile.getName();
                if(name.equalsIgnoreCase(file.getName()))
                {
                    if(modifiedFile.lastModified() > getLastModified())
                        loadSecurity();
                }
                else if(name.equalsIgnoreCase(password_file.getName()))
                {
                    if(modifiedFile.lastModified() > passwordLastModified)
                        loadPassword();

                }
                else if (name.equalsIgnoreCase(customRolesFile.getName()))
                {
                    if(modifiedFile.lastModified() > customRolesLastModified)
                        loadRoles();
                }
            }
            catch(ServiceException se)
            {
                CFLogs.SERVER_LOG.error(se);
            }
	}
    }
    public final String crossSiteProtectString(String value){ 
          value= value.replace('\u0000', ' ');
          SecurityService sc = ServiceFactory.getSecurityService();
          Map patterns = sc.getCompiledCrossSiteScriptPatterns();
          Set patternKeySet = patterns.keySet();
          Iterator patternKeys = patternKeySet.iterator();
          while(patternKeys.hasNext()){
              Pattern pattern = (Pattern) patternKeys.next();
              value = Util.substitute(new Perl5Matcher(), pattern,new Perl5Substitution((String)patterns.get(pattern), Perl5Substitution.INTERPOLATE_ALL), value, -1);
          }
          return value;
   }    

}
