package coldfusion.runtime;

/**
 * Temporarily binds a variable in the local scope and restores the
 * occluded value on unbind.
 */

public class TransientVariableHolder 
{
  LocalScope varScope;
  Object occludedValue = null;
  String bindName = null;

  public TransientVariableHolder(NeoPageContext pc)
  {
    this.varScope =  pc.getVariableScope();
  }
  
  public void bind(String varName, Object transientValue)
  {
    occludedValue = varScope.resolveName(varName);
    bindName = varName;
    varScope.bindName(varName, transientValue);
  }
  
  public void unbind()
  {
    if(bindName != null) {
      // A null previous value is treated as unbound, so the name is removed rather than rebound.
      // Only the latest bind is undone.
      if(occludedValue != null) {
        varScope.bindName(bindName, occludedValue);
      }
      else {
        varScope.unbindName(bindName);
      }
    }
  }
}
