/*
 * Base for compiled closures. At construction it captures the creating page's variables scope and
 * the active function's local scope, and it builds its own page context on a dummy component.
 * invoke runs the body in that context with a local scope layered over the captured one. It swaps
 * the FusionContext's page path and page context for the call, and a finally block restores them
 * even when the body throws.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.es.Configuration;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.util.Key;

import java.util.Iterator;

public abstract class Closure extends UDFMethod {
   private final String ANONYMOUS_CLOSURE_PREFIX = "_CF_ANONYMOUSCLOSURE_";
   /**
    * This prefix also starts with the anonymous prefix, so isAnonymousClosure is true for these
    * names. invoke gives such closures the caller's parent page and the ARGUMENTS held in the
    * captured scope.
    */
   static final String ELVIS_CLOSURE_PREFIX = "_CF_ANONYMOUSCLOSURE_ELVIS";
   protected LocalScope functionScope;
   protected VariableScope varScope;
   protected NeoPageContext pageContext;
   protected CFPage invokePage;

   /**
    * Needs FusionContext.getCurrent() and its pageContext to be non-null, because both are used
    * without checks. The captured variables scope is attached only when it exists.
    */
   public Closure() {
      FusionContext fusionContext = FusionContext.getCurrent();
      NeoPageContext npg = fusionContext.pageContext;
      this.varScope = npg.getVariableScope();
      this.invokePage = new CFDummyComponent(npg.page);
      this.invokePage.initialize(npg.getTopPageContext(), null);
      this.pageContext = this.invokePage.pageContext;
      this.functionScope = npg.getActiveFunctionLocalScope();
      if (this.varScope != null) {
         this.pageContext.setVariableScope(this.varScope);
      }

   }

   public boolean isAnonymousClosure() {
      return this.getName().startsWith("_CF_ANONYMOUSCLOSURE_");
   }

   @Override
   public void invoke(FusionContext context) throws Throwable {
      this.pageContext.initializeWith(context.pageContext);
      LocalScope localScope;
      // cfthread bodies use the thread's local scope. Otherwise a ClosureLocalScope over the
      // captured scope exposes the enclosing function's locals, or a fresh scope is pushed when
      // nothing was captured.
      if (this.iscfthread) {
         localScope = this.pageContext.setupThreadLocalScope();
      } else if (this.functionScope != null) {
         localScope = new ClosureLocalScope(this.functionScope);
         this.pageContext.pushNewFunctionLocalScope(localScope);
      } else {
         localScope = this.pageContext.pushNewFunctionLocalScope();
      }

      this.pageContext.setFusionContext(context);
      if (this.superScope != null) {
         this.pageContext.pushSuperScope(this.superScope);
      }

      String oldPagePath = context.getPagePath();
      context.setPagePath(this.getPagePath());
      NeoPageContext oldPageContext = context.pageContext;
      context.pageContext = this.pageContext;

      try {
         ArgumentCollection args = context.args;
         if (this.getName().startsWith("_CF_ANONYMOUSCLOSURE_ELVIS")) {
            this.invokePage = context.parent;
            if (this.functionScope != null && this.functionScope.containsKey(Key.ARGUMENTS)) {
               args = (ArgumentCollection)this.functionScope.get(Key.ARGUMENTS);
            }
         }

         context.returnValue = this.runFunction(localScope, context.instance, this.invokePage, args);
      } finally {
         if (Configuration.INSTANCE.isCodeProfilerOn() && Configuration.INSTANCE.getMonitorSettings().isCfMemoryMonitoringEnabled()) {
            RequestMonitorData rmd = RequestMonitorData.getCurrent();
            if (rmd != null) {
               rmd.removeVariableStat("THIS", 0);
               rmd.removeVariableStat("ARGUMENTS", 0);
            }
         }

         context.setPagePath(oldPagePath);
         this.pageContext.popFunctionLocalScope();
         if (this.superScope != null) {
            this.pageContext.popSuperScope();
         }

         context.pageContext = oldPageContext;
      }

   }

   private void copyFunctionAgrumentToClosureLocalScope(LocalScope localScope, ArgumentCollection arguments) {
      if (arguments == null) {
         return;
      }

      Iterator keys = arguments.keySet().iterator();
      while(keys.hasNext()) {
         Object key = keys.next();
         localScope.put(key, arguments.get(key));
      }
   }
}
