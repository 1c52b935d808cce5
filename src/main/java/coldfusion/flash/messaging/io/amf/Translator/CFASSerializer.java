/*
 * Converts ColdFusion runtime values into plain Java and Flex objects for an AMF client: arrays
 * become Object[] or Lists, structs become HashMaps or typed ASObjects, queries become
 * ArrayCollections of row maps, CFC instances become typed ASObjects, and XML, dates, change
 * objects and debugger output are converted too. The public translate(Object) starts a fresh
 * IdentityHashMap and dispatches on runtime type to overloads that recurse back through
 * translate(Object, refCache). Each overload that handles a container puts a placeholder in the
 * cache before recursing, so cycles end, and then stores the finished result, so repeated
 * references share one output. The settings cfArraysToLists and queryRowType are instance state
 * and should be set before translating. translate(Object, String) first coerces a value to a
 * declared type name.
 */
package coldfusion.flash.messaging.io.amf.Translator;

import coldfusion.debug.CFMLDebugger;
import coldfusion.debug.EventTable;
import coldfusion.filter.FusionContext;
import coldfusion.flash.filter.CFCInvokeContext;
import coldfusion.runtime.Array;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.sql.imq.Row;
import coldfusion.xml.XmlNodeList;

import flashgateway.io.UnknownTypeException;

import flex.data.adapters.ChangeObjectImpl;
import flex.messaging.io.ArrayCollection;
import flex.messaging.io.amf.ASObject;

import java.io.StringReader;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Holds two output settings of its own; the lowercase flags, the getter flag and findGetMethod it
 * uses are inherited from CFTranslator.
 */
public
class
CFASSerializer
extends CFTranslator
{
	/**
	 * When true, translated CF arrays are returned as fixed-size Lists from Arrays.asList instead
	 * of Object[]; default false.
	 */
	boolean cfArraysToLists = false;
	
	/**
	 * When non-null, each query row becomes an ASObject with this type name; when null, each row
	 * is an untyped HashMap.
	 */
	String queryRowType = null;
	
    /**
	 * Translates the object into an object that Flash understands.
	 */
    public Object
    translate( Object suppliedObject )
    {
    	// Each top-level call gets its own cache, so reuse is tracked only within one call;
    	// IdentityHashMap matches by reference, so two equal but distinct structs are translated
    	// separately.
    	return translate(suppliedObject, new IdentityHashMap());
    }
    
    /**
     * The first matching instanceof branch wins, so the order of the checks decides the handling
     * of an object that matches more than one type; null matches none and comes back as null.
     */
    public Object
    translate( Object suppliedObject, IdentityHashMap refCache )
    {
        Object returnObj = null;

        if( suppliedObject instanceof CFCInvokeContext )
        {
            // An invoke context is not converted itself; its template field is translated in its
            // place.
            returnObj = translate(((CFCInvokeContext)suppliedObject).template, refCache);
        }
        else if( suppliedObject instanceof TemplateProxy )
        {
            returnObj = translate((TemplateProxy)suppliedObject, refCache);
        }
        else if( suppliedObject instanceof Array )
        {
            returnObj = translate((Array)suppliedObject, refCache);
        }
        else if( suppliedObject instanceof List ){
        	// The List is copied to an Object[] and each element is passed through the Object dispatch.
        	Object[] items = ((List)suppliedObject).toArray();
        	for( int i = 0; i < items.length; i++ ){
        		items[ i ] = translate( items[ i ], refCache );
        	}
        	// The result is always an Object[], whatever the List class, and cfArraysToLists is
        	// not applied on this path.
        	returnObj = items;
        }
        else if(suppliedObject instanceof Map){
        	returnObj = translate((Map)suppliedObject, refCache);
        }
        else if( suppliedObject instanceof QueryTable )
        {
            returnObj = translate((QueryTable)suppliedObject, refCache);
        }
        else if( suppliedObject instanceof XmlNodeList )
        {
            returnObj = translate((XmlNodeList)suppliedObject, refCache);
        }
        else if( suppliedObject instanceof OleDateTime )
        {
            // Dates are not cached, so each occurrence yields a new java.util.Date.
            returnObj = translate((OleDateTime)suppliedObject);
        }
        else if( suppliedObject instanceof CFMLDebugger )
        {
            returnObj = translate((CFMLDebugger)suppliedObject, refCache);
        }        
        else if( suppliedObject instanceof ChangeObjectImpl )
        {
            returnObj = translate((ChangeObjectImpl)suppliedObject, refCache);
        }        
        else
        {
            // Strings, numbers, booleans and other unmatched values pass through unchanged.
            returnObj = suppliedObject;
        }

        return returnObj;
    }

    /**
     * Translates each element in index order; for example a two-element array with cfArraysToLists
     * false gives an Object[2] holding the translated elements.
     */
    Object
    translate( Array suppliedObject, IdentityHashMap refCache )
    {
    	refCache = checkRefCacheExist(refCache);
    	
    	// A hit returns the earlier output; while the array is still being built the stored value
    	// is the source Array itself, so a reference back to it from inside resolves to that
    	// placeholder.
    	Object returnObj = refCache.get(suppliedObject);

    	if(returnObj == null){

	    	// placeholder entry so that cyclic references stop the recursion
	    	refCache.put(suppliedObject, suppliedObject);
	    	
	        Object[] newObj = new Object[ suppliedObject.size() ];

	        for( int i = 0; i < suppliedObject.size(); i++ )
	        {
	            	newObj[ i ] = translate( suppliedObject.get( i ), refCache ); 
	        }
	
			if(cfArraysToLists){
				returnObj = Arrays.asList(newObj);
			}else{
				returnObj = newObj;
			}
			
			// Replacing the placeholder with the result makes later references in the same call
			// reuse this exact output.
			refCache.put(suppliedObject, returnObj);
    	}
    	
        return returnObj;
    }

    /**
     * Builds a new map with translated values, except that an ASObject is returned as is and its
     * values are not recursed into.
     */
    Object
    translate( Map suppliedObject, IdentityHashMap refCache )
    {
    	refCache = checkRefCacheExist(refCache);
    	
    	Object returnObj = refCache.get(suppliedObject);

    	if(returnObj == null){

	    	refCache.put(suppliedObject, suppliedObject);
	    	
	        // A null map yields null.
	        if(suppliedObject == null){
	        	return null;
	        }
	
	        if(suppliedObject instanceof ASObject){
	        	returnObj = suppliedObject;
	        }
	        else
	        {
	        	Map m;
	        	if(suppliedObject instanceof Struct){
	        		// A String __type__ entry on a Struct becomes the type name of the ASObject
	        		// built in its place; any other value, or a plain Map, gives an untyped
	        		// HashMap.
	        		Object o = ((Struct)suppliedObject).get("__type__");
	        		if(o instanceof String){
	        			m = new ASObject((String)o);
	        		}
	        		else
	        		{
	        			m = new HashMap();
	        		}
	        	}
	        	else
	        	{
	        		m = new HashMap();
	        	}
	        	Object key;
	        	Iterator itr = suppliedObject.keySet().iterator();
	        	while(itr.hasNext()){
	        		key = itr.next();
	        		// With lcase_STRUCT set, "FirstName" is stored as "firstname"; two keys
	        		// differing only by case then collapse, and the one iterated last wins.
	        		String lkey = lcase_STRUCT ? key.toString().toLowerCase() : key.toString();
	        		// The __type__ key is dropped in any letter case, for every map, since a
	        		// Struct's value was already used as the type name.
	        		if(!lkey.equalsIgnoreCase("__type__")){
		        		m.put( lkey, translate( suppliedObject.get( key ), refCache ) );
	        		}
	        	}
	        	
	        	returnObj = m;
	        }
	        
			refCache.put(suppliedObject, returnObj);
		}
		
        return returnObj;
    }

    /**
	 * Translates a QueryTable to a Flex ArrayCollection
	 */
    Object
    translate( QueryTable qry, IdentityHashMap refCache )
    {
    	refCache = checkRefCacheExist(refCache);
    	
    	Object returnObj = refCache.get(qry);

    	if(returnObj == null){

	    	refCache.put(qry, qry);
	    	
	        flex.messaging.io.ArrayCollection ac = new flex.messaging.io.ArrayCollection();
	        List rowCollection = new ArrayList();
	        ResultSetMetaData qryMd = qry.getMetaData();
	
	        // The cursor is rewound first, so rows are read from the start whatever position
	        // earlier code left it at.
	        qry.beforeFirst();
	
	        while( !qry.isLast() )
	        {
	        	Row r = qry.getRow(qry.getCurrentRow());
	        	// A null row is skipped, but the cursor still advances below.
	        	if(r != null){
		        	Map rowMap;
		        	if(queryRowType != null){
		        		rowMap = new ASObject(queryRowType);
		        	}
		        	else
		        	{
		        		rowMap = new HashMap();
		        	}
		            try
		            {
		                // JDBC metadata columns are numbered from 1 while Row columns are numbered
		                // from 0, hence getColumn(i-1).
		                for( int i = 1; i <= qryMd.getColumnCount(); i++ )
		                {
		                	// With lcase_QUERY set, a label "EMP_ID" becomes the key "emp_id".
		                	String label = lcase_QUERY ? qryMd.getColumnLabel( i ).toLowerCase() : qryMd.getColumnLabel( i ) ;
		                    // Column values are stored as the row returns them; they are not
		                    // passed through translate.
		                    rowMap.put( label, r.getColumn(i-1) );
		                }
		
		                rowCollection.add( rowMap );
		            }
		            catch( SQLException ex )
		            {
		                // The row map is added only after every column succeeds, so a SQLException
		                // drops that whole row; the loop then continues with the next one.
		                ex.printStackTrace();
		            }
	        	}
	            qry.next();
	        }
	
	        ac.setSource( rowCollection );
	
	        returnObj = ac;
	
			refCache.put(qry, returnObj);
		}
		
        return returnObj;

    }

    /**
     * Builds an ASObject typed by the component's ALIAS metadata, or by NAME when no alias exists,
     * filled with one entry per declared property that has a NAME.
     */
    ASObject
    translate( TemplateProxy result , IdentityHashMap refCache ) throws NeoException
    {
		refCache = checkRefCacheExist(refCache);
		Object returnObj = refCache.get(result);

    	ASObject asObject = new ASObject();
    	
		if(returnObj == null){

	    	// The placeholder here is the ASObject being filled, so a property that refers back to
	    	// this instance gets the same object, not the source proxy.
	    	refCache.put(result, asObject);

	        AttributeCollection CFCMetaData = (AttributeCollection)result.getMetadata();
	        String alias;
	        if(CFCMetaData.containsKey("ALIAS")){
	        	alias = CFCMetaData.get("ALIAS").toString();
	        }
	        else
	        {
				alias = CFCMetaData.get("NAME").toString();
			}
	        // With lcase_CFC set, the type name and every property key are lowercased.
	        asObject.setType(lcase_CFC ? alias.toLowerCase() : alias);
            FusionContext fusionContext = FusionContext.getCurrent();
            boolean isRemote = fusionContext.isRemoting();
            // Property reads and getter calls run with the remoting flag off; the finally block
            // restores the previous value on every path, including a thrown exception.
            fusionContext.setIsRemoting(false);
	        try	        
	        { 
		        if( CFCMetaData.containsKey( "PROPERTIES" ) )
		        {            
		            // PROPERTIES is expected to be an array of attribute collections; an entry
		            // without NAME is skipped.
		            Object[] props = (Object[])CFCMetaData.get( "PROPERTIES" );
		
		            for( int i = 0; i < props.length; i++ )
		            {
		                AttributeCollection prop = (AttributeCollection)props[ i ];
		
		                if( prop.containsKey( "NAME" ) )
		                {
		                    String name = lcase_CFC ? ((String)prop.get( "NAME" )).toLowerCase() : (String)prop.get( "NAME" );
		                    String type = (String)prop.get( "TYPE" );
		                    Object val;
		                    
							if(useGetSetMethods){
								// With getters enabled, a getter found for the property is invoked
								// under the upper-cased name, for example "total" becomes
								// "GETTOTAL", with the page and an empty argument map.
								UDFMethod getter = findGetMethod(result, name);
								
								if(getter != null){
									try 
			                        {
										val = getter.invoke(result, "GET" + name.toUpperCase(), result.page, new HashMap() );
									}
									catch (NeoException ex)
								    {
								        // NeoException is rethrown unchanged; any other failure is
								        // wrapped in a RuntimeException.
								        throw ex;
								    }
			                        catch( Throwable ex )
			                        {
			                            throw new RuntimeException(ex);
			                        }	
								}
								else
								{
									// Without a getter the value is read directly; a function
									// stored under the property name becomes null, so methods are
									// not sent as data.
									val = result.get(name);
								    if(val instanceof UDFMethod){
								    	val = null;
								    }
								}
							}
							else
							{
								val = result.get(name);
							    if(val instanceof UDFMethod){
							    	val = null;
							    }
							}
							// Components, arrays and maps all recurse through the Object dispatch
							// with the shared cache; a String is coerced to the declared TYPE when
							// one is given, so a "numeric" property holding "42" is stored as a
							// Double.
							try{
			                    if( val instanceof TemplateProxy )
			                    {
			                        asObject.put( name, translate( val, refCache) );
			                    }
			                    else if( val instanceof Array )
			                    {
			                        asObject.put( name, translate( val, refCache) );
			                    }
			                    else if(val instanceof Map)
			                    {
			                		asObject.put(name, translate( val, refCache));
			                    }
			                    else if( val instanceof String )
			                    {
			                        if( type != null )
			                        {
			                            asObject.put( name, translate( val.toString(), type ) );
			                        }
			                        else
			                        {
			                            asObject.put( name, val.toString() );
			                        }
			                    }
			                    else
			                    {
			                        asObject.put( name, translate( val, refCache ) );
			                    }
							}
							catch(ClassCastException ex){
								asObject.put(name, val);
							}
		                }
		            }
		        }
	        }
	        finally
	        {
                fusionContext.setIsRemoting(isRemote);
	        }
		}
		else
		{
			// A CFC already in the cache, whether from a cycle or from a second reference in the
			// same call, comes back as the ASObject built the first time.
			return (ASObject)returnObj;
		}

        return asObject;
    }

    /**
     * Converts the node list to its string form and reparses it as a DOM Document,
     * namespace-unaware and non-validating.
     */
    Object
    translate( XmlNodeList suppliedObject, IdentityHashMap refCache )
    {
    	refCache = checkRefCacheExist(refCache);
    	Object returnObj = refCache.get(suppliedObject);
    	if(returnObj == null){
	    	refCache.put(suppliedObject, suppliedObject);
	        StringReader reader = new StringReader( suppliedObject.toString() );
	        InputSource input = new InputSource( reader );
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        factory.setNamespaceAware( false );
	        factory.setValidating( false );
	        DocumentBuilder builder;
	        try
	        {
	            // do not resolve external entities or DTDs
	            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
	            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
	            factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
	            builder = factory.newDocumentBuilder();
	            returnObj = builder.parse( input );
	        }
	        catch( Exception pe )
	        {
	        	// Any parse or configuration failure becomes an UnknownTypeException carrying only
	        	// the original message.
	        	throw new UnknownTypeException(pe.getMessage());
	        }
	        refCache.put(suppliedObject, returnObj);
    	}
        return returnObj;
    }

    /**
     * The result is a java.util.Date built from the millisecond value returned by getTime.
     */
    Object
    translate( OleDateTime dt )
    {
    	return new java.util.Date(dt.getTime());
    }

    /**
     * Processes a ChangeObject so the inner objects are translated for AS.
     */
    ChangeObjectImpl translate(ChangeObjectImpl co, IdentityHashMap refCache) {
    	refCache = checkRefCacheExist(refCache);
    	Object returnObj = refCache.get(co);
    	if(returnObj == null){
	    	// The placeholder is the change object itself, so a version that refers back to it
	    	// gets that same instance.
	    	refCache.put(co, co);
			co.setPreviousVersion(translate((Object)co.getPreviousVersion(), refCache));
			co.setNewVersion(translate((Object)co.getNewVersion(), refCache));
			co.setServerVersion(translate((Object)co.getServerVersion(), refCache));
	    	refCache.put(co, co);
    	}else{
    		return (ChangeObjectImpl)returnObj;
    	}
		return co;
	}

	public Object
    translate( Object suppliedObject, String type )
    {
    	// No cache is passed, so any container reached later creates its own through
    	// checkRefCacheExist.
    	return translate(suppliedObject, type, null);
    }
    /**
     * Coerces by declared type name, compared case-insensitively; null, "any", "query" and unknown
     * names fall back to the plain type dispatch.
     */
    public Object
    translate( Object suppliedObject, String type, IdentityHashMap refCache )
    {
        Object returnObj = null;

        if( type == null )
        {
            returnObj = translate( suppliedObject , refCache);
        }
        else if( type.equalsIgnoreCase( "any" ) )
        {
            returnObj = translate( suppliedObject , refCache);
        }
        else if( type.equalsIgnoreCase( "array" ) )
        {
            returnObj = translate( Cast._Array( suppliedObject ) , refCache);
        }
        else if( type.equalsIgnoreCase( "binary" ) )
        {
            // Binary values are cast and returned without further translation.
            returnObj = Cast._Binary( suppliedObject );
        }
        else if( type.equalsIgnoreCase( "boolean" ) )
        {
            // A null or empty string gives null rather than false, so an unset boolean stays unset
            // on the client.
            if( suppliedObject == null )
            {
                returnObj = null;
            }
            else if( suppliedObject instanceof String && "".equals( (String)suppliedObject ) )
            {
                returnObj = null;
            }
            else
            {
                returnObj =  Cast._boolean( suppliedObject );
            }
        }
        else if( type.equalsIgnoreCase( "date" ) )
        {
            returnObj = Cast._Date( suppliedObject );
        }
        else if( type.equalsIgnoreCase( "guid" ) )
        {
            returnObj = Cast._String( suppliedObject );
        }
        else if( type.equalsIgnoreCase( "numeric" ) )
        {
            // An empty string gives null; anything else, such as "3.5", is cast with Cast._double
            // and boxed as a Double.
            if( suppliedObject instanceof String && "".equals( (String)suppliedObject ) )
            {
                returnObj = null;
            }
            else
            {
                returnObj = new Double( Cast._double( suppliedObject ) );
            }
        }
        else if( type.equalsIgnoreCase( "query" ) )
        {
            returnObj = translate( suppliedObject , refCache);
        }
        else if( type.equalsIgnoreCase( "string" ) )
        {
            returnObj = Cast._String( suppliedObject );
        }
        else if( type.equalsIgnoreCase( "struct" ) )
        {
            returnObj = translate( Cast._Map( suppliedObject ) , refCache);
        }
        else if( type.equalsIgnoreCase( "uuid" ) )
        {
            returnObj = Cast._String( suppliedObject );
        }
        else if( type.equalsIgnoreCase( "xml" ) )
        {
            // The XML type yields only the first node of the parsed list, unlike the XmlNodeList
            // dispatch, which rebuilds a whole Document.
            XmlNodeList x = Cast._Xml( suppliedObject );
            returnObj = x.getFirstNode();
        }
        else
        {
            returnObj = translate( suppliedObject , refCache);
        }
        return returnObj;
    }
    
    /**
     * Unwraps the CFMLDebugger object and packs the debug data into a Map to return to flex
     */
    Object
    translate( CFMLDebugger debug, IdentityHashMap refCache  )
    {
    	refCache = checkRefCacheExist(refCache);
    	Object returnObj = refCache.get(debug);
    	if(returnObj == null){
	    	refCache.put(debug, debug);
    		HashMap debugSet = new HashMap();
            
            ArrayList objectQuery = new ArrayList();
            ArrayList exceptions = new ArrayList();
            ArrayList executionTime = new ArrayList();
            ArrayList debugHttp = new ArrayList();
            ArrayList debugSql = new ArrayList();
            ArrayList debugStoredProc = new ArrayList();
            ArrayList trace = new ArrayList();
            ArrayList templates = new ArrayList();
            ArrayList timer = new ArrayList();
            ArrayList userDefined = new ArrayList();
            
            HashMap scopes = new HashMap();
            
            DebuggingService ds = ServiceFactory.getDebuggingService();
            // The setting is read as a string through Boolean.valueOf, so only the value "true",
            // in any case, turns on scope output.
            if(ds.getSettings().containsKey("variables") && Boolean.valueOf(ds.getSettings().get("variables").toString()).booleanValue()){
                NeoPageContext pc = FusionContext.getCurrent().pageContext;
                Map s;
                // Each numbered check on the debugging service gates one scope; a scope that is
                // missing for this page is skipped, and each one found is translated through the
                // Map overload with the shared cache.
                if(ds.check(101)){
                	s = pc.SymTab_findBuiltinScope("APPLICATION");
                	if(s != null){
                	 scopes.put("ApplicationVar", translate(s, refCache));
                	}
                }
                if(ds.check(102)){
                	s = pc.SymTab_findBuiltinScope("CGI");
                	if(s != null){
 	                 	scopes.put("CGIVar", translate(s, refCache));
                	}
                }
                if(ds.check(103)){
	               	s = pc.SymTab_findBuiltinScope("CLIENT");
                	if(s != null){
	                	scopes.put("ClientVar", translate(s, refCache));
                	}
                }
                if(ds.check(104)){
                	s = pc.SymTab_findBuiltinScope("COOKIE");
                	if(s != null){
                    	scopes.put("CookieVar", translate(s, refCache));
                	}
                }
                if(ds.check(105)){
                	s = pc.SymTab_findBuiltinScope("FORM");
                	if(s != null){
                    	scopes.put("FormVar", translate(s, refCache));
                	}
                }
                if(ds.check(106)){
                	s = pc.SymTab_findBuiltinScope("REQUEST");
                	if(s != null){
                		scopes.put("RequestVar", translate(s, refCache));
                	}
                }
                if(ds.check(107)){
                	s = pc.SymTab_findBuiltinScope("SERVER");
                	if(s != null){
                	scopes.put("ServerVar", translate(s, refCache));
                	}
                }
                if(ds.check(108)){
                	s = pc.SymTab_findBuiltinScope("SESSION");
                	if(s != null){
                		scopes.put("SessionVar", translate(s, refCache));
                	}
                }
                if(ds.check(109)){
                	s = pc.SymTab_findBuiltinScope("URL");
                	if(s != null){
                		scopes.put("URLVar", translate(s, refCache));
                	}                	
                }
                debugSet.put("SCOPES", scopes);
            }
            
            // Column 0 of each event row holds its type name, matched case-insensitively; any
            // unmatched name is collected under UserDefined.
            EventTable dataset = (EventTable) debug.getData();
            
            Row row;
            String type;
            dataset.beforeFirst();
            // Rows are read by index from 0 to getRowCount minus 1, so the loop does not depend on
            // the cursor.
            for(int i=0; i<dataset.getRowCount(); i++){
                row = dataset.getRow(i);
                type = row.getColumn(0).toString();
                if(type.equalsIgnoreCase("ObjectQuery")){
                    objectQuery.add(parseDebugObjectQuery(row, debug));
                }
                else if(type.equalsIgnoreCase("Exception")){
                    exceptions.add(parseDebugException(row, debug));
                }
                else if(type.equalsIgnoreCase("ExecutionTime")){
                    executionTime.add(parseDebugExecutionTime(row, debug));
                }
                else if(type.equalsIgnoreCase("Http")){
                    debugHttp.add(parseDebugHttp(row, debug));
                }
                else if(type.equalsIgnoreCase("SqlQuery")){
                    debugSql.add(parseDebugSql(row, debug));
                }
                else if(type.equalsIgnoreCase("StoredProcedure")){
                    debugStoredProc.add(parseDebugStoredProc(row, debug));
                }
                else if(type.equalsIgnoreCase("Trace")){
                    trace.add(parseDebugTrace(row, debug));
                }
                else if(type.equalsIgnoreCase("Template")){
                    templates.add(parseDebugTemplate(row, debug));
                }
                else if(type.equalsIgnoreCase("CFTimer")){
                    timer.add(parseDebugTimer(row, debug));
                }
                else
                {
                    userDefined.add(parseDebugUserDefined(row, debug));
                }
            }
            
            // All ten lists are always present, empty when no event of that type was recorded.
            debugSet.put("ObjectQuery", objectQuery);
            debugSet.put("Exception",exceptions);
            debugSet.put("ExecutionTime", executionTime);
            debugSet.put("Http", debugHttp);
            debugSet.put("SqlQuery", debugSql);
            debugSet.put("StoredProcedure", debugStoredProc);
            debugSet.put("Trace", trace);
            debugSet.put("Template", templates);
            debugSet.put("CFTimer", timer);
            debugSet.put("UserDefined", userDefined);

			returnObj = debugSet;
	    	refCache.put(debug, returnObj);
    	}
        return returnObj;
    }
    
    /**
     * Column indexes come from constants on the debugger; values are copied raw, not translated,
     * and the ATTRIBUTES column is sent under the key "params".
     */
    private Map parseDebugObjectQuery(Row row, CFMLDebugger debug){
        HashMap map = new HashMap();
        
        map.put("starttime", row.getColumn(debug.STARTTIME));
        map.put("endtime", row.getColumn(debug.ENDTIME));
        map.put("timestamp", row.getColumn(debug.TIMESTAMP));
        map.put("template", row.getColumn(debug.TEMPLATE));
        map.put("line", row.getColumn(debug.LINE));
        map.put("name", row.getColumn(debug.NAME));
        map.put("result", row.getColumn(debug.RESULT));
        map.put("datasource", row.getColumn(debug.DATASOURCE));
        map.put("rowcount", row.getColumn(debug.ROWCOUNT));
        map.put("body", row.getColumn(debug.BODY));
        map.put("cachedquery", row.getColumn(debug.CACHEDQUERY));
        map.put("params", row.getColumn(debug.ATTRIBUTES));
        map.put("stacktrace", row.getColumn(debug.STACKTRACE));
        
        return map;
    }

    /**
     * Exception events carry a message and stack trace but no timing columns.
     */
    private Map parseDebugException(Row row, CFMLDebugger debug){
        HashMap map = new HashMap();
        
        map.put("name", row.getColumn(debug.NAME));
        map.put("timestamp", row.getColumn(debug.TIMESTAMP));
        map.put("template", row.getColumn(debug.TEMPLATE));
        map.put("line", row.getColumn(debug.LINE));
        map.put("message", row.getColumn(debug.MESSAGE));
        map.put("stacktrace", row.getColumn(debug.STACKTRACE));
        
        return map;
    }

    /**
     * Execution time events carry timing, location and stack trace only.
     */
    private Map parseDebugExecutionTime(Row row, CFMLDebugger debug){
        HashMap map = new HashMap();
        
        map.put("starttime", row.getColumn(debug.STARTTIME));
        map.put("endtime", row.getColumn(debug.ENDTIME));
        map.put("timestamp", row.getColumn(debug.TIMESTAMP));
        map.put("template", row.getColumn(debug.TEMPLATE));
        map.put("line", row.getColumn(debug.LINE));
        map.put("stacktrace", row.getColumn(debug.STACKTRACE));
        
        return map;
    }    

    /**
     * HTTP events add the url and result to the timing and location columns.
     */
    private Map parseDebugHttp(Row row, CFMLDebugger debug){
        HashMap map = new HashMap();
        
        map.put("starttime", row.getColumn(debug.STARTTIME));
        map.put("endtime", row.getColumn(debug.ENDTIME));
        map.put("timestamp", row.getColumn(debug.TIMESTAMP));
        map.put("template", row.getColumn(debug.TEMPLATE));
        map.put("line", row.getColumn(debug.LINE));
        map.put("url", row.getColumn(debug.URL));
        map.put("result", row.getColumn(debug.RESULT));
        map.put("stacktrace", row.getColumn(debug.STACKTRACE));
        
        return map;
    }

    /**
     * SQL query and stored procedure events reuse the object query layout, so the client sees the
     * same keys for all three.
     */
    private Map parseDebugSql(Row row, CFMLDebugger debug){
        return parseDebugObjectQuery(row, debug);
    }

    private Map parseDebugStoredProc(Row row, CFMLDebugger debug){
        return parseDebugObjectQuery(row, debug);
    }    

    /**
     * Trace events add message, category, priority and result to the timing and location columns.
     */
    private Map parseDebugTrace(Row row, CFMLDebugger debug){
        HashMap map = new HashMap();
        
        map.put("starttime", row.getColumn(debug.STARTTIME));
        map.put("endtime", row.getColumn(debug.ENDTIME));
        map.put("timestamp", row.getColumn(debug.TIMESTAMP));
        map.put("template", row.getColumn(debug.TEMPLATE));
        map.put("line", row.getColumn(debug.LINE));
        map.put("result", row.getColumn(debug.RESULT));
        map.put("message", row.getColumn(debug.MESSAGE));
        map.put("category", row.getColumn(debug.CATEGORY));
        map.put("priority", row.getColumn(debug.PRIORITY));
        map.put("stacktrace", row.getColumn(debug.STACKTRACE));
        
        return map;
    }    

    /**
     * The TEMPLATE column is stored under both "Template" and "template".
     */
    private Map parseDebugTemplate(Row row, CFMLDebugger debug){
        HashMap map = new HashMap();
        
        map.put("Template", row.getColumn(debug.TEMPLATE));
        map.put("starttime", row.getColumn(debug.STARTTIME));
        map.put("endtime", row.getColumn(debug.ENDTIME));
        map.put("timestamp", row.getColumn(debug.TIMESTAMP));
        map.put("template", row.getColumn(debug.TEMPLATE));
        map.put("parent", row.getColumn(debug.PARENT));
        map.put("line", row.getColumn(debug.LINE));
        map.put("stacktrace", row.getColumn(debug.STACKTRACE));
        
        return map;
    }

    /**
     * Timer events carry no template, line or stack trace.
     */
    private Map parseDebugTimer(Row row, CFMLDebugger debug){
        HashMap map = new HashMap();
        
        map.put("type", row.getColumn(debug.TYPE));
        map.put("timestamp", row.getColumn(debug.TIMESTAMP));
        map.put("starttime", row.getColumn(debug.STARTTIME));
        map.put("endtime", row.getColumn(debug.ENDTIME));
        map.put("message", row.getColumn(debug.MESSAGE));
        map.put("priority", row.getColumn(debug.PRIORITY));
        
        return map;
    }

    /**
     * Unrecognised event types get every known column, so no data is lost whatever the type.
     */
    private Map parseDebugUserDefined(Row row, CFMLDebugger debug){
        HashMap map = new HashMap();
        
        map.put("type", row.getColumn(debug.TYPE));
        map.put("name", row.getColumn(debug.NAME));
        map.put("timestamp", row.getColumn(debug.TIMESTAMP));
        map.put("starttime", row.getColumn(debug.STARTTIME));
        map.put("endtime", row.getColumn(debug.ENDTIME));
        map.put("template", row.getColumn(debug.TEMPLATE));
        map.put("parent", row.getColumn(debug.PARENT));
        map.put("line", row.getColumn(debug.LINE));
        map.put("url", row.getColumn(debug.URL));
        map.put("result", row.getColumn(debug.RESULT));
        map.put("datasource", row.getColumn(debug.DATASOURCE));
        map.put("rowcount", row.getColumn(debug.ROWCOUNT));
        map.put("cachedquery", row.getColumn(debug.CACHEDQUERY));
        map.put("message", row.getColumn(debug.MESSAGE));
        map.put("body", row.getColumn(debug.BODY));
        map.put("category", row.getColumn(debug.CATEGORY));
        map.put("priority", row.getColumn(debug.PRIORITY));
        map.put("attributes", row.getColumn(debug.ATTRIBUTES));
        map.put("stacktrace", row.getColumn(debug.STACKTRACE));
        
        return map;
    }
    
    /**
     * Affects every later Array translation done by this instance, including nested ones.
     */
    public void setCfArraysToLists(boolean cfArraysToLists){
    	this.cfArraysToLists = cfArraysToLists;
	}
	
	public void setQueryRowType(String type){
		queryRowType = type;
	}
	
	/**
	 * A null cache is replaced by a new one that lives only for the callee and whatever it passes
	 * down; for example translate(value, "struct") reaches the Map overload with null, which then
	 * shares its new cache with all nested calls.
	 */
	private IdentityHashMap checkRefCacheExist(IdentityHashMap refCache){
		if(refCache == null){
			refCache = new IdentityHashMap();
		}
		return refCache;
	}
}
