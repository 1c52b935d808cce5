/*
 * Copies a .NET ArrayList or SortedList proxy into a java.util.ArrayList when constructed. It
 * reads the list by reflection on Get_Count and Get_Item(int) and converts each element through
 * CFDotNetTranslator.dotnetToCF. The methods are cached per proxy class, and a failure is rethrown
 * as a RuntimeException.
 */
package coldfusion.runtime.dotnet;

import coldfusion.log.CFLogs;
import coldfusion.util.SoftCache;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class DotNetList extends ArrayList {
	static
	private SoftCache methodCache = new SoftCache() {
		protected Object fetch(Object key) {
			return new ListReflectionData((Class)key);	
		}
	};
	
	static
	private class ListReflectionData {
		Method getCountMethod;
		Method getItemMethod;
		
		public ListReflectionData(Class dotNetListClass) {
			try {
				getCountMethod = dotNetListClass.getMethod("Get_Count", (Class[])null);
				// Get_Item is looked up with a primitive int parameter; invoke unwraps the Integer
				// index passed below.
				getItemMethod = dotNetListClass.getMethod("Get_Item", new Class[] {int.class} );
			} catch ( NoSuchMethodException e ) {
				CFLogs.DOTNET_LOG.error(e);
			}
		}
	}
	
	public DotNetList(Object dotNetArrayList) {
		try {
			Class dotNetArrayListClass = dotNetArrayList.getClass();
			ListReflectionData reflectionData = (ListReflectionData)methodCache.get(dotNetArrayListClass);
			// The count is read once. If the reflection data failed to load, this throws; the
			// error is logged and rethrown.
			int count = ((Integer)reflectionData.getCountMethod.invoke(dotNetArrayList, (Object[])null)).intValue();
			for ( int i = 0; i < count; i++ ) {
				// Elements are read by index from 0 to count minus 1 and appended in that order.
				Object element = reflectionData.getItemMethod.invoke(dotNetArrayList,  new Object[] { new Integer(i) } );
				element = CFDotNetTranslator.dotnetToCF(element);
				add(element);			
			}			
		} catch ( Throwable e ) {
			CFLogs.DOTNET_LOG.error(e);
			throw new RuntimeException(e);
		}
	}
}
