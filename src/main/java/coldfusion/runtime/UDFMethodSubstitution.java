package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.util.RuntimeWrapper;

import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Substitution;

//class which handles replace with UDF as substitution string, invoked
//in the current request's pageContext
public class UDFMethodSubstitution
  implements Substitution
{
  private UDFMethod substitutionMethod;
  
  public UDFMethodSubstitution(UDFMethod method)
  {
    this.substitutionMethod = method;
  }
  
  public void appendSubstitution(StringBuffer appendBuffer, MatchResult matchResult, int substitutionCount, PatternMatcherInput originalInput, PatternMatcher matcher, Pattern pattern)
  {
    FusionContext fusionContext = FusionContext.getCurrent();
    CFPage cfpage = (CFPage)fusionContext.pageContext.getPage();
    String replace = null;
    try
    {
      // The UDF gets four arguments: a struct describing the match, with the whole matched text
      // added under matches; the match's begin offset in the input; the full input string; and the
      // running substitution count.
      Struct match = StringFunc.parseREFindResult(matchResult, true);
      match.put("matches", matchResult.toString());
      replace = Cast._String(CFPage._invokeUDF(this.substitutionMethod, this.substitutionMethod.getName(), cfpage, new Object[] { match, Integer.valueOf(matchResult.beginOffset(0)), (String)originalInput.getInput(), Integer.valueOf(substitutionCount) }));
      // Whatever the UDF returns goes through Cast._String and is appended as the replacement
      // text.
      appendBuffer.append(replace);
    }
    catch (Throwable e)
    {
      // Every failure, including the UDF's own exceptions, is wrapped unchecked, because
      // appendSubstitution declares no checked exceptions.
      throw new RuntimeWrapper(e);
    }
  }
}
