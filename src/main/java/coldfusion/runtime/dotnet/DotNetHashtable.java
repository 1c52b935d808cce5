/*
 * Copies a .NET Hashtable proxy into a java.util.Hashtable when constructed, converting each key
 * and value through CFDotNetTranslator.dotnetToCF. It walks the table's IDictionaryEnumerator by
 * reflection, and the reflected methods are cached per proxy class in a SoftCache.
 */
package coldfusion.runtime.dotnet;

import coldfusion.log.CFLogs;
import coldfusion.util.SoftCache;

import java.lang.reflect.Method;
import java.util.Hashtable;

public class DotNetHashtable extends Hashtable {
	static
	private SoftCache methodCache = new SoftCache() {
		// This runs on a cache miss and looks up the enumerator methods once for each hashtable
		// class.
		protected Object fetch(Object key) {
			return new HashtableReflectionData((Class)key);	
		}
	};
	
	static private class HashtableReflectionData {
		Method enumMethod;
		Method moveNextMethod;
		Method getKeyMethod;
		Method getValueMethod;
		
		public HashtableReflectionData(Class hashTableClass) {
			try {
				enumMethod = hashTableClass.getMethod("GetEnumerator", (Class[])null);
				// The enumerator interface is loaded from the hashtable class's own loader, so the
				// methods belong to the same assembly loader as the proxy.
				Class enumeratorClass = hashTableClass.getClassLoader().loadClass("System.Collections.IDictionaryEnumerator");
				moveNextMethod = enumeratorClass.getMethod("MoveNext", (Class[])null);
				getKeyMethod = enumeratorClass.getMethod("Get_Key", (Class[])null);
				getValueMethod = enumeratorClass.getMethod("Get_Value", (Class[])null);
			} catch ( Throwable e ) {
				CFLogs.DOTNET_LOG.error(e);
			}
		}
	}
	
	public DotNetHashtable(Object dotNetHashtable) {
		try {
			HashtableReflectionData reflectionData = (HashtableReflectionData)methodCache.get(dotNetHashtable.getClass());
			Object enumerator = reflectionData.enumMethod.invoke(dotNetHashtable, (Object[])null);
			while ( ((Boolean)reflectionData.moveNextMethod.invoke(enumerator, (Object[])null)).booleanValue ()) {
				Object key= reflectionData.getKeyMethod.invoke(enumerator, (Object[])null);
				key = CFDotNetTranslator.dotnetToCF(key);				
				Object value = reflectionData.getValueMethod.invoke(enumerator, (Object[])null);
				value = CFDotNetTranslator.dotnetToCF(value);				
				super.put(key, value);
			}
		} catch ( Throwable e ) {
			CFLogs.DOTNET_LOG.error(e);
		}
	}
}
