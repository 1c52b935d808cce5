/*
 * Authenticates a Windows domain user and can also list that user's groups, storing the outcome as
 * a struct in the page attribute named by the result setting, which defaults to cfntauthenticate.
 * The setters fill the fields, and setListGroups also switches _action, which doStartTag uses to
 * pick a branch. doStartTag does work only when the os.name system property starts with WINDOWS;
 * on other systems nothing is stored. The struct holds username, auth and status, plus a
 * comma-joined groups string when the group branch succeeds. Failures are recorded in the struct,
 * and they are rethrown as JspException only when throwOnError is true.
 */
package coldfusion.tagext.security;

import coldfusion.runtime.Struct;
import coldfusion.security.AuthenticationFailureException;
import coldfusion.security.NTAuthentication;
import coldfusion.security.UserNotInDirException;
import coldfusion.tagext.GenericTag;

import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspException;

public class NTAuthenticateTag extends GenericTag
{
	private String _username = null;
	private String _password = null;
	private String _domain = null;
	/**
	 * Page attribute name under which doStartTag stores the result struct.
	 */
	private String _result = "cfntauthenticate";
	/**
	 * Selects the doStartTag branch, either auth or authAndGroups. setListGroups keeps it in step
	 * with _bListGroups.
	 */
	private String _action = "auth";
	private boolean _bListGroups = false;
	private boolean _bThrowOnError = false;
	
	public void setUsername( String name )
	{
		_username = name;
	}
	
	public String getUsername( )
	{
		return _username;
	}
	
	public void setPassword( String pwd )
	{
		_password = pwd;
	}
	
	public String getPassword( )
	{
		return _password;
	}
	
	public void setDomain( String domain )
	{
		_domain = domain;
	}
	
	public String getDomain( )
	{
		return _domain;
	}
	
	public void setResult( String result )
	{
		_result = result;
	}
	
	public String getResult( ) 
	{
		return _result;
	}
	
	/**
	 * The last call to this setter decides which branch doStartTag runs.
	 */
	public void setListGroups( boolean listGroups )
	{
		if( listGroups )
		{
			_bListGroups = true;
			_action = "authAndGroups";
		}
		else
		{
			_bListGroups = false;
			_action = "auth";
		}
	}
	
	public boolean getListGroups( )
	{
		return _bListGroups;
	}
	
	public void setThrowOnError( boolean throwOnError )
	{
		_bThrowOnError = throwOnError;
	}
	
	public boolean getThrowOnError( )
	{
		return _bThrowOnError;
	}
	
	public int doStartTag( ) throws JspException
	{
		String os = System.getProperty( "os.name" );

		Struct resultSt = new Struct();

		// The CF NT stuff is only allowed on windows
		if( os.toUpperCase( ).startsWith( "WINDOWS" ) )
		{
			NTAuthentication ntauth = new NTAuthentication( _domain );
			boolean bAuth = false; 
			
			// The username key is added only when a name was set.
			if( _username != null )
				resultSt.put( "username", _username );
			
			if( _action.equals( "auth" ) )
			{
				try
				{
					bAuth = false;
					
					// AuthenticateUser is called only if the user is in the directory, a password
					// is given and the domain is non-empty. Otherwise bAuth stays false and the
					// status becomes AuthenticationFailure without an exception.
					if( ntauth.IsUserInDirectory( _username ) && (_password != null) && (_domain.length( ) != 0) )
						bAuth = ntauth.AuthenticateUser( _username, _password );
					
					resultSt.put( "auth", new Boolean(bAuth) );

					if( bAuth )
						resultSt.put( "status", "success" );
					else
						resultSt.put( "status", "AuthenticationFailure" );
						
					pageContext.setAttribute( _result, resultSt );
				}
				catch( Exception e )
				{
					// auth failed
					resultSt.put( "auth", Boolean.FALSE );
					// auth is false for any exception. status is set only for the two known
					// exception types, so for any other exception the struct has no status key.
					if( e instanceof UserNotInDirException )
					{
						resultSt.put( "status", "UserNotInDirFailure" );
					}
					else if( e instanceof AuthenticationFailureException)
					{
						resultSt.put( "status", "AuthenticationFailure" );
					}
					
					// The struct is stored before the optional rethrow, so the page still sees the
					// failure details.
					pageContext.setAttribute( _result, resultSt );
					if( _bThrowOnError )
						throw new JspException(e);
				}
			}
			else if( _action.equals( "authAndGroups" ) )
			{
				List groups;
				Iterator i;
				int j;
				StringBuffer sList;
				
				try
				{
					bAuth = false;
					
					if( ntauth.IsUserInDirectory( _username ) && (_password != null) && (_domain.length( ) != 0) )
						bAuth = ntauth.AuthenticateUser( _username, _password );
					
					if( bAuth )
					{
						// Groups are fetched only after authentication succeeds.
						groups = ntauth.GetUserGroups( _username );
						resultSt.put( "auth", new Boolean( bAuth ) );
						resultSt.put( "status", "success" );

						// Add the comma separated list of groups to the result struct
						i = groups.iterator( );
						// j counts the appended groups, so a comma goes before every entry but the
						// first. For example, groups A, B and C give A,B,C, and an empty list
						// gives an empty string.
						j = 0;
						sList = new StringBuffer( );
						while( i.hasNext( ) )
						{
							if( j > 0 )
								sList.append( "," );

							sList.append( i.next( ) );
							++j;
						}
						
						resultSt.put( "groups", sList.toString( ) );
						pageContext.setAttribute( _result, resultSt );

					} // end if bAuth check
					else
					{
						resultSt.put( "auth", Boolean.FALSE );
						resultSt.put( "status", "AuthenticationFailure" );
						pageContext.setAttribute( _result, resultSt );
					}
				} // end try
				catch( Exception e )
				{
					// auth failed
					resultSt.put( "auth", Boolean.FALSE );
					if( e instanceof UserNotInDirException)
					{
						resultSt.put( "status", "UserNotInDirFailure" );
					}
					else if( e instanceof AuthenticationFailureException )
					{
						resultSt.put( "status", "AuthenticationFailure" );
					}
					
					pageContext.setAttribute( _result, resultSt );
					if( _bThrowOnError )
						throw new JspException( e );
				}
			}

		} // end if is windows
		
		// The tag body is never evaluated.
		return SKIP_BODY;
	} // end doStartTag()
	
	public void release()
	{
		// Clear the tag's fields
		_username = null;
		_password = null;
		_domain = null;
		_result = null;
		_action = null;

		// The string fields, including _result and _action, are nulled before the parent release
		// runs.
		super.release();
	} // end of release function
	
}
