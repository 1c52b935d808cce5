package coldfusion.tagext;

/**
 * Marks a tag whose body the compiler turns into a function (cfthread, cfdocumentitem). The
 * generated function's name is handed to the tag before its end tag runs.
 */
public interface FunctionGeneratorTag extends javax.servlet.jsp.tagext.BodyTag {

    public void setFunctionName(String functionName);
}
