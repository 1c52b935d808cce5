/*
 * Converts values received from Flex into ColdFusion runtime values before they reach a component
 * call. The public translate dispatches on type, and the recursive overloads walk arrays, lists,
 * maps and change objects so nested values are converted too. Typed ActionScript objects become
 * instances of the named component, filled through setters or bind, unless struct mode is on;
 * untyped maps become Structs. The lowercase, setter and struct switches come from inherited
 * translator state.
 */
package coldfusion.flash.messaging.io.amf.Translator;

import coldfusion.filter.FusionContext;
import coldfusion.flash.filter.CFCInvokeContext;
import coldfusion.flash.filter.CFCInvokeFilter;
import coldfusion.runtime.Array;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.runtime.UDFMethod;
import coldfusion.xml.XmlNodeList;

import flex.data.adapters.ChangeObjectImpl;
import flex.messaging.io.ArrayCollection;
import flex.messaging.io.UnknownTypeException;
import flex.messaging.io.amf.ASObject;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * CFASDeserializer is responsible for translating from message body passed in
 * Flex Messaging to input objects to the CFCInvokeFilter.
 * 
 */
public class CFASDeserializer extends CFTranslator {

	/**
	 * Translates information from the ActionScript types to
	 * ColdFusion types.
	 * 
	 * @param suppliedObject
	 *            The object to translate.
	 * @return The translated object.
	 */
	public Object translate(Object suppliedObject) {
		// Null arguments become empty strings.
		if (suppliedObject == null) {
			return "";
		}
		// Tested before Map so typed objects can become components rather than structs.
		if (suppliedObject instanceof ASObject) {
			return translate((ASObject) suppliedObject);
		}
		if (suppliedObject instanceof CFCInvokeContext) {
			return ((CFCInvokeContext) suppliedObject).template;
		}
		if (suppliedObject instanceof TemplateProxy) {
			return suppliedObject;
		}
		if (suppliedObject instanceof Object[]) {
			return translate((Object[]) suppliedObject);
		}
		// Tested before List so the collection's backing source is what gets converted.
		if (suppliedObject instanceof ArrayCollection) {
			return translate(((ArrayCollection) suppliedObject).getSource());
		}
		if (suppliedObject instanceof List) {
			return translate(((List) suppliedObject).toArray());
		}
		if (suppliedObject instanceof Map) {
			return translate((Map) suppliedObject);
		}
		if (suppliedObject instanceof Document) {
			return translate((Document) suppliedObject);
		}
		if (suppliedObject instanceof ChangeObjectImpl) {
			return translate((ChangeObjectImpl) suppliedObject);
		}
		if (suppliedObject instanceof Date) {
			return new OleDateTime((Date) suppliedObject);
		}
		// Any other value, such as a string or number, passes through unchanged.
		return suppliedObject;
	}

	Array translate(Object[] suppliedObject) {
		Array a = new Array();
		for (int i = 0; i < suppliedObject.length; i++) {
			a.add(translate(suppliedObject[i]));
		}
		return a;
	}

	Object translate(Map suppliedObject) {

		Struct m = new Struct();
		if (suppliedObject instanceof ASObject) {
			String type = ((ASObject) suppliedObject).getType();
			if (type != null) {
				// A typed object handled as a struct keeps its type name under __type__ alongside
				// its translated members.
				m.put("__type__", type);
			}
		}
		Iterator itr = suppliedObject.keySet().iterator();
		while (itr.hasNext()) {
			Object key = itr.next();
            // With struct lowercasing on, a key FirstName is stored as firstname; each value is
            // translated recursively.
            String lkey = lcase_STRUCT ? key.toString().toLowerCase() : key.toString();
			m.put(lkey, translate(suppliedObject.get(key)));
		}
		return m;
	}

	Object translate(ASObject suppliedObject) {
		// Typed objects become components only when struct mode is off; otherwise they fall
		// through to the struct path at the end.
		if (suppliedObject.getType() != null
				&& !useStructs) {
			boolean isRemoting = false;
			FusionContext fusionContext = FusionContext.getCurrent();
			try {
				try {
					// Resolve the component through TemplateProxyFactory with
					// remoting switched off; the previous state is restored
					// in the finally block.
					isRemoting = fusionContext.isRemoting();
					fusionContext.setIsRemoting( false );
					TemplateProxy template = null;
					try {
						// With mappings the type is resolved as a component name; without them it
						// is converted to a path and resolved against the web application's real
						// path.
						if (fusionContext.getUseMappings()) {
							template = TemplateProxyFactory
									.resolveName(suppliedObject.getType(), fusionContext.pageContext);
						} else {
							String calledPage = CFCInvokeFilter
									.convertComponentAddress(suppliedObject
											.getType());
							calledPage = fusionContext.getServlet()
									.getServletConfig().getServletContext()
									.getRealPath(calledPage);
							File cfc = new File(calledPage);
							template = TemplateProxyFactory
									.resolveFile(fusionContext.pageContext, cfc);
						}
					} catch (Throwable t) {
						// Any resolution failure is reported as a missing template named by the
						// type.
						throw new CfJspPage.NoSuchTemplateException(suppliedObject
								.getType());
					}
					Iterator itr = suppliedObject.keySet().iterator();
					while (itr.hasNext()) {
						Object key = itr.next();
                        String lkey = lcase_CFC ? key.toString().toLowerCase() : key.toString();
						Object value = suppliedObject.get(key);
						// Null members are skipped, so the component keeps its own values for
						// them.
						if (value != null) {
                            if ( useGetSetMethods ) {                                            
                                // A member key such as name looks up a setter for name and invokes
                                // it as SETNAME with the translated value; when no setter exists
                                // the value is bound directly.
                                UDFMethod setter = findSetMethod( template, lkey );
                                if ( setter != null ) {
                                    try {
                                        Object[] args = new Object[]{translate(value)};
                                        setter.invoke( template, "SET" + lkey.toUpperCase(), template.page, args);
                                    } catch (NeoException e) {
                                        throw e;
                                    } catch (Throwable t) {
                                        throw new RuntimeException(t);
                                    }    						        
                                }
                                else {
                                    //no setter. Use bind
                                    template.bind(lkey, translate(value));
                                }
                            }
                            else {
                                template.bind(lkey, translate(value));
                            }
                        }
					}
					return template;
				} catch (NeoException nex) {
					// ColdFusion exceptions propagate unchanged; any other failure is reported as
					// an unknown type.
					throw nex;
				} catch (Throwable t) {
					throw new UnknownTypeException();
				}
			} finally {
				fusionContext.setIsRemoting( isRemoting ); // set back
			}
		}
		return translate((Map) suppliedObject);
	}

	XmlNodeList translate(Document suppliedObject) {
		return new XmlNodeList(suppliedObject, true);
	}
    
    ChangeObjectImpl translate(ChangeObjectImpl co)
    {
      // Each version is translated and written back into the same change object, which is
      // returned; a null version becomes an empty string.
      co.setPreviousVersion(translate(co.getPreviousVersion()));
      co.setNewVersion(translate(co.getNewVersion()));
      co.setServerVersion(translate(co.getServerVersion()));
      return co;
    }

}
