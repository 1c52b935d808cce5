/*
 * A two-phase pass over the parsed CFML syntax tree, entered through preTransform and transform,
 * each of which dispatches on the node id and returns the node to use in its place. preTransform
 * rewrites assignments of struct and array literals into lists of plain assignments. It also moves
 * the body of a function-generator tag into a synthesized function definition. transform checks
 * and annotates loops, functions, try blocks, variable definitions and tags, and may replace
 * literals, runtime calls, CFPARAM tags and CFLOCK tags. Tag handling relies on the shared
 * translation context for tag infos, counters and page-variable declarations, while runtime
 * classes are looked up by name once and cached in static fields.
 */
package coldfusion.compiler;

import coldfusion.bytecode.JavaAssembler;
import coldfusion.jsp.JSTTagInfo;
import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.validation.CFMLTagLibrary;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagInfo;

public class SemanticAnalyzer implements TreeTransformer, cfml40TreeConstants {
  /**
   * Shared translation context; it supplies tag infos, the known-tag check, the temp and tag
   * counters, the class name and the base class setting, and collects declared page variables.
   */
  NeoTranslationContext tc;

  SemanticAnalyzer(NeoTranslationContext tc) {
    this.tc = tc;
  }

  /**
   * Every branch mutates the node in place and returns the same node, so this phase never hands
   * back a replacement.
   */
  public Node preTransform(Node n) {
    switch(n.id){
    case JJTVARIABLEDEFINITION: // variable definition
      ASTvariableDefinition vardef =  (ASTvariableDefinition)n;
      int numOfChildren = n.jjtGetNumChildren(); 
      // Only cfscript statement children of a variable definition can carry an initializer; all
      // other children are left untouched.
      for(int i = 0; i < numOfChildren; i++){
        Node child = n.jjtGetChild(i);
        if(child instanceof ASTcfscriptStatement)
          pretransformInitializer( (ASTcfscriptStatement) child );
      }
      break;
    case JJTCFTAG: // tag
      TagNode tag = (TagNode)n;

      /* Regardless of whether this is generic, type system, or custom, we make
         a call to generic cftag here.  Let's inspect it */
      preTransformCftag(tag);
      
      break;
    case JJTCFSCRIPTSTATEMENT: // cfscript statement
      ASTcfscriptStatement cfscriptstmtNode = (ASTcfscriptStatement)n;

      // assignment statement
      if (cfscriptstmtNode.stmtType == ASTcfscriptStatement.ASSIGNMENT)
        pretransformInitializer(cfscriptstmtNode);

      break;
    }
    return n;
  }

  /**
   * Turns x = {a: 1, b: 2} into a statement list: first x = StructNew(), then one assignment per
   * entry (x.a = 1, x.b = 2), so the literal itself never reaches later phases as a single node.
   */
  private void pretransformStructInitialzer(ASTcfscriptStatement n) {
    ASTStructInitializer initializerNode = (ASTStructInitializer)n.getNamedAttribute("RVAL");
    Node lval = n.getNamedAttribute("LVAL");
    VariableReference lvalVariableRef = null;
    // The target must be a plain variable reference; any other left side, such as a dynamic name,
    // raises the exception carrying the source line of the left side.
    if (lval instanceof VariableReference)
      lvalVariableRef = ((VariableReference)lval);
    else
      throw new ImplicitArrayStructDynamicVarException(this, lval.getLine());
    
    int childrenLen = initializerNode.getInitializers().size();
    // One extra slot holds the leading StructNew assignment; with two entries the array has 3
    // slots, and the entries fill slots 1 and 2 in the initializer map's iteration order.
    ASTcfscriptStatement[] children = new ASTcfscriptStatement[childrenLen+1];
    
    ASTcfscriptStatement statement = new ASTcfscriptStatement(JJTCFSCRIPTSTATEMENT, ASTcfscriptStatement.ASSIGNMENT);
    statement.setNamedAttribute("LVAL", lvalVariableRef);
      
    statement.setNamedAttribute("RVAL", new ASTruntimeCall(n, "StructNew", new Node[0]));
    statement.jjtSetParent(n);
    int i = 0;
    children[i] = statement;
 
    Iterator iter = initializerNode.getInitializers().entrySet().iterator();
    while(iter.hasNext()){
      Map.Entry entry = (Map.Entry)iter.next();

      Token key = (Token)entry.getKey();
      Node value = (Node)entry.getValue();
      statement = new ASTcfscriptStatement(JJTCFSCRIPTSTATEMENT, ASTcfscriptStatement.ASSIGNMENT);
      // Each key token becomes a simple reference whose stem is the original target, giving x.key.
      statement.setNamedAttribute("LVAL",VariableReference.createSimpleReference(key, lvalVariableRef, lval.parser ));
      statement.setNamedAttribute("RVAL", value);
      statement.jjtSetParent(n);    
      children[++i] = statement;
    }
    
    // Swapping in the generated children and clearing LVAL and RVAL turns the node into a
    // container; the new stmtType makes later phases treat it as a list instead of an assignment.
    n.children = children;
    n.setNamedAttribute("LVAL", null);
    n.setNamedAttribute("RVAL", null);
    n.stmtType = ASTcfscriptStatement.STATEMENT_LIST;  
  }

  /**
   * Rewrites x = [a, b] into x = ArrayNew(1), x[1] = a, x[2] = b as a statement list, using
   * one-based indexes.
   */
  private void pretransformArrayInitialzer(ASTcfscriptStatement n) {
    ASTArrayInitializer initializerNode = (ASTArrayInitializer)n.getNamedAttribute("RVAL");
    Node lval = n.getNamedAttribute("LVAL");
    VariableReference lvalVariableRef = null;
    if (lval instanceof VariableReference)
      lvalVariableRef = ((VariableReference)lval);
    else
      throw new ImplicitArrayStructDynamicVarException(this, lval.getLine());
    
    int childrenLen = initializerNode.getInitializers().size();
    ASTcfscriptStatement[] children = new ASTcfscriptStatement[childrenLen+1];
    
    ASTcfscriptStatement statement = new ASTcfscriptStatement(JJTCFSCRIPTSTATEMENT, ASTcfscriptStatement.ASSIGNMENT);
    statement.setNamedAttribute("LVAL", lvalVariableRef);
      
    statement.setNamedAttribute("RVAL", new ASTruntimeCall(n, "ArrayNew", new Node[] { new ASTliteral("1") }));
    statement.jjtSetParent(n);
    int i = 0;
    children[i] = statement;
 
    Iterator iter = initializerNode.getInitializers().iterator();
    while(iter.hasNext()){
      Node value = (Node)iter.next();
      statement = new ASTcfscriptStatement(JJTCFSCRIPTSTATEMENT, ASTcfscriptStatement.ASSIGNMENT);
      // ++i both advances to the next slot and supplies the index literal: the first element gets
      // index 1 and lands in children[1], just after the ArrayNew statement in slot 0.
      statement.setNamedAttribute("LVAL", new ASTarrayReference(lvalVariableRef, new ASTliteral(String.valueOf(++i), statement), lval.parser));
      statement.setNamedAttribute("RVAL", value);
      statement.jjtSetParent(n);    
      children[i] = statement;
    }
    
    n.children = children;
    n.setNamedAttribute("LVAL", null);
    n.setNamedAttribute("RVAL", null);
    n.stmtType = ASTcfscriptStatement.STATEMENT_LIST;  
  }

  /**
   * Only assignments whose right side is a struct or array literal are rewritten; any other right
   * side leaves the statement as it is.
   */
  private void pretransformInitializer(ASTcfscriptStatement cfscriptstmtNode) {
    if(cfscriptstmtNode.getNamedAttribute("RVAL") instanceof ASTStructInitializer) 
      pretransformStructInitialzer(cfscriptstmtNode);
    else if(cfscriptstmtNode.getNamedAttribute("RVAL") instanceof ASTArrayInitializer) 
      pretransformArrayInitialzer(cfscriptstmtNode);
  }

  /**
   * Literals, runtime calls and CFPARAM or CFLOCK tags may come back as a different node; every
   * other case validates or annotates in place and returns its input.
   */
  public Node transform(Node n) {
    Node result = n;
    switch (n.id) {
    case JJTCFLOOP: // cfloop
      cfloop((ASTcfloop) n);
      break;
    case JJTCFFUNCTION: // cffunction
      cffunction((ASTcffunction) n);
      break;
    case JJTSTART: // start
      ASTstart start = (ASTstart) n;
      // Components and interfaces get their runtime base class set on the context before
      // attributes are initialized and nodes are factored into a fresh map.
      if (start.isComponent())
        tc.setBaseClass((cfComponentClass == null) ? (cfComponentClass = loadClass("coldfusion.runtime.CFComponent")) : cfComponentClass);
      else if (start.parser.isInterface())
          tc.setBaseClass((cfInterfaceClass == null) ? (cfInterfaceClass = loadClass("coldfusion.runtime.CFInterface")) : cfInterfaceClass);
      start.initAttr();
      
      start.factoredNodes = new HashMap();
      start.factorNodes(start.factoredNodes);
      break;
    case JJTCFSCRIPTSTATEMENT: // cfscript statement
      {
        ASTcfscriptStatement cfscriptStmt = (ASTcfscriptStatement)n;
        int cfscriptStmtType = cfscriptStmt.getStatementType();
        
        switch(cfscriptStmtType) {
        case ASTcfscriptStatement.ASSIGNMENT: // assignment
            
          // A function call on the left of an assignment is rejected outright.
          ExprNode lhs = cfscriptStmt.getExpression("LVAL");
          // if lhs is a function, then throw an error
          if (lhs instanceof ASTruntimeCall) {
            throw new InvalidRuntimeCallAsLvarException(lhs.getStartToken());
          }
      
          // Walks the stem chain from the outermost reference inward, flagging each structure
          // reference as a write target; the walk ends at the first stem that is not a variable
          // reference.
          while (lhs != null && lhs instanceof VariableReference) {
            if (lhs instanceof ASTstructureReference)
              ((ASTstructureReference)lhs).isLHS = true;
            lhs = ((VariableReference)lhs).getStem();
          }
            
          cfscriptStmt.preTransformAssignment(JavaAssembler.doubleClass);
        }
                    
        break;
      }
    case JJTCFTRY: // cftry
      ASTcftry cftry = (ASTcftry)n;
      // Takes a fresh value from the context's temp counter as this try's unique suffix.
      cftry.tryCatchUniqueSuffix = tc.getTempCounter();
      
      // A try without any catch block is an error; the prefix is empty for cfscript and CF for tag
      // syntax, telling the two forms apart.
      if(cftry.catchBlocks.size() == 0) 
        // There is no catch block
        if (cftry.isCFScript())
          throw new InvalidTryCatchFinallyException(cftry.getEndToken(), "");   //cfscript version of the exception
        else
          throw new InvalidTryCatchFinallyException(cftry.getEndToken(), "CF");
      else
        // a catch variable must not redefine a local of the enclosing function
        for(int i = 0, count = cftry.catchBlocks.size(); i < count; i++) {
          ASTcfcatch cfcatch = (ASTcfcatch) cftry.catchBlocks.elementAt(i);
          ASTfunctionDefinition functionDef =  cfcatch.getFunctionDef();
          // A catch outside any function skips this check; inside one, reusing a local name of
          // that function is refused.
          if((functionDef != null) && functionDef.isLocalReference(cfcatch.getVarname()) ) // it is definitely there
            throw new ASTvariableDefinition.CannotRedefineException(cfcatch.getVarname());
        }
      break;
    case JJTVARIABLEDEFINITION: // variable definition
      ASTvariableDefinition vardef =  (ASTvariableDefinition)n;
      
      //if we are in a catch, then DON'T register it
      if (!vardef.hasAncestor("CFCATCH"))
        vardef.register();
      break;
    case JJTLITERAL: // literal
      result = transformLiteral((ASTliteral) n);
      break;
    case VariableReference.RUNTIME_CALL: // runtime call
      result = transformRuntimeCall((ASTruntimeCall) n);
      break;
    case JJTCFTAG: // tag
      TagNode tag = (TagNode)n;
      
      /* Regardless of whether this is generic, type system, or custom, we make
         a call to generic cftag here.  Let's inspect it */
      cftag(tag);
      
      // Read after cftag has run, which renames cfx_ tags to cfx.
      String tagName = tag.getTagName();
      
      // inline cfparams
      if (tagName.equalsIgnoreCase("CFPARAM"))
        result = transformCFPARAM(tag);
      else if (tagName.equalsIgnoreCase("CFLOCK"))
        result = transformCFLOCK(tag);
      
      break;
      
    }
    
    return result;
  }
  /**
   * Lazily loaded RWLock class, cached across all analyzer instances.
   */
  private static Class rwLockClass = null;

  /**
   * A lock with neither NAME nor SCOPE gets a GENERATEDLOCK attribute holding a static RWLock
   * object expression; the tag itself is still the returned node.
   */
  private Node transformCFLOCK(TagNode tag) {
    Node result = tag;
    if (tag.getAttrNode("NAME") == null && tag.getAttrNode("SCOPE") == null) {
      tag.putAttrNode("GENERATEDLOCK", ASTtoolkit.staticObject(tag, rwLockClass == null? (rwLockClass = loadClass("coldfusion.runtime.RWLock" )) : rwLockClass ));
    }
    return result;
  }

  /**
   * Outside any function, IsDefined or ParameterExists with one constant argument made only of
   * simple identifiers is replaced by a specialized builtin chosen by the number of dotted parts;
   * other builtin calls just lose their STEM attribute.
   */
  private ASTruntimeCall transformRuntimeCall(ASTruntimeCall call) {
    ASTruntimeCall result = call;
    Node parent = call.jjtGetParent();
    
    if((parent.getFunctionDef() == null) &&  // if we can't find a function def from our parent
       (  (call.getFunctionName().equalsIgnoreCase("IsDefined")) || 
          (call.getFunctionName().equalsIgnoreCase("ParameterExists")))){ 
      // then let's go looking for things we can convert
      Node[] callParams = call.getParameters().children;
      
      // No argument, several arguments, or a non-constant or non-simple one leaves the generic
      // call in place.
      if((callParams != null) && (callParams.length == 1)){ 
        CanonicalStringifiedVariable cName = new CanonicalStringifiedVariable((ExprNode) callParams[0]);

        /* it is built out of purely straight forward variables OUTSIDE of any function 
           def (whether udf or local)  */
        if(cName.getSuccessStatus()) { 
          String [] nameArray = cName.getCanonicalNames();
          switch(nameArray.length) {
          // IsDefined('foo') has one part, so the check is made on the page variable FOO itself.
          case 1:
            result = ASTtoolkit.builtin(parent,
                                        "isDefinedCanonicalVariable",
                                        new Node[] {
                                        cName.baseVariableReference(parent)                                        
                                        }); 
            break;
          // IsDefined('foo.bar') yields FOO and BAR; the call gets the FOO reference, the key BAR
          // and the whole string FOO.BAR.
          case 2:
            result = ASTtoolkit.builtin(parent,
                                        "isDefinedCanonicalVariableAndKey",
                                        new Node[] {
                                        cName.baseVariableReference(parent),
                                        ASTtoolkit.literal(parent, nameArray[1]), // the name has already been uppercased
                                        ASTtoolkit.literal(parent, cName.getBaseString())

                                        }); 
            break;
          // Three or more parts, as in 'a.b.c', fall back to a name-based check given only the
          // uppercased string A.B.C.
          default:
            result = ASTtoolkit.builtin(parent,
                                        "isDefinedCanonicalName",
                                        new Node[] {
                                        ASTtoolkit.literal(parent, cName.getBaseString())
                                        });        
          }
        }
      }
      
    } else if(call.isBuiltin()) {
      // Reached for any builtin call not handled above, including IsDefined inside a function.
      call.setNamedAttribute("STEM", null);
    }
    
    return result;
  }

  /**
   * Runtime classes resolved by name on first use and shared by all analyzers; the null checks
   * around loadClass fill them lazily.
   */
  static private Class cfComponentClass; 
  static private Class cfInterfaceClass; 
  static private Class functionGeneratorTagClass;
  static private Class customTagClass, importedTagClass;
  /**
   * Per-analyzer counter that numbers synthesized function names, so two generator tags in one
   * template get distinct names.
   */
  private int count = 0;
  
  /**
   * For a known tag whose info is not a template info, binds tag info and class early; if the
   * class is a function generator and the tag has a body, moves that body into a new function
   * definition taking one parameter named attributes.
   */
  private void preTransformCftag(TagNode tag) {
    String tagName = tag.getTagName();
    
    // cfx_ tags, unknown tags and CFMODULE are left for cftag in the transform phase.
    if (tagName.toLowerCase().startsWith("cfx_") ||                                  
       ! tc.isKnownTag(tagName) || tagName.equalsIgnoreCase("CFMODULE"))
      return;
        
    TagInfo tagInfo = tc.getTagInfo(tag.getTagName());

    if (tagInfo instanceof JSTTagInfo) {
      return;
    } 
    else {
      tag.tagInfo = tagInfo;
      tag.templateInfo = null;
      
      tag.tagClass = tag.getTagClass(tagInfo);
      
      // function code for tag function generator
      if (((functionGeneratorTagClass == null) ? (functionGeneratorTagClass = loadClass("coldfusion.tagext.FunctionGeneratorTag")) : functionGeneratorTagClass).isAssignableFrom(tag.tagClass)) {
        if (tag.children != null) {
          ASTfunctionDefinition func = new  ASTfunctionDefinition(JJTFUNCTIONDEFINITION);
          func.setParser(tag.parser);
          func.jjtSetParent(tag);

          ASTparameterDefinition paramDefn = new ASTparameterDefinition(JJTPARAMETERDEFINITION);
          
          // The synthetic parameter token sits at the end position of the tag's end token, so it
          // refers to a real source location.
          Token paramToken = new Token();
          paramToken.image = "attributes";
          paramToken.beginLine = tag.getEndToken().endLine;
          paramToken.beginColumn = tag.getEndToken().endColumn;
          paramToken.endLine = paramToken.beginLine;
          paramToken.endColumn = paramToken.beginColumn;
          
          paramDefn.addParameter(paramToken);
          
          paramDefn.setParser(tag.parser);
          func.setParameterdefinition(paramDefn);
          
          
          Token t = new Token();
          String name = tc.getClassName();
          name = name.replace('.', '_');
          // The name joins the tag name, the class name with dots turned into underscores, and the
          // counter; for example tag cffoo in class pkg.Page as the first generator gives
          // _cffunccffoo_pkg_Page1.
          t.image = "_cffunc" + tagName + "_" +name + (++count);
          
          t.beginLine = tag.getEndToken().endLine;
          t.beginColumn = tag.getEndToken().endColumn;
          t.endLine = t.beginLine ;
          t.endColumn = t.beginColumn;
          func.setName(t);
          
          //add function_definition node to cftag's children 
          int childrenLen = tag.jjtGetNumChildren();
          // Slot 0 holds the parameter definition, followed by the tag's original children in
          // order; each is reparented to the function, which then becomes the tag's only child.
          Node[] newNodes = new Node[childrenLen +1];
          newNodes[0] = paramDefn;
          if(tag.children != null) 
            System.arraycopy(tag.children, 0, newNodes, 1, childrenLen);
          
          func.children = newNodes; 
          //Change children node's parent to this node 
          for ( int i = 0; i <  func.children.length; i++ ) {
            func.children[i].jjtSetParent(func);
          }
          tag.children = new Node[]{func};
        }
      }
    }    
  }
    
  /**
   * Resolves and validates the tag against the context's tag library, binds its info,
   * implementation class, numbered variable name and slot, and wraps its children in a TagBodyNode
   * where a body applies.
   */
  private void cftag(TagNode tag) {
    String tagName = tag.getTagName();
    
    // cfx_ tags are renamed to cfx; except for cfx_j, the part after the prefix becomes the class
    // attribute, so cfx_Foo gets class Foo.
    if (tagName.toLowerCase().startsWith("cfx_")) {
      tag.setTagName("cfx");
      if (!tagName.equalsIgnoreCase("cfx_j"))
        tag.putAttrNode("class", new ASTliteral(tagName.substring(4), tag));
    }
    else if (! tc.isKnownTag(tagName)) {
      /* if we are here, the tag doesn't have an implementation */
      throw new TagInfoNotFoundException(tagName);
    }

    // derive a custom tag name from a constant CFMODULE template or name
    if (tagName.equalsIgnoreCase("CFMODULE")) {
      // A constant TEMPLATE, or NAME when TEMPLATE is absent, becomes a custom tag name: util.cfm
      // gives CF_util, while a bare .cfm of length 4 is kept. Only the local tagName changes, and
      // the lookup below still uses the node's own name; a non-constant value is left to runtime.
      try {
        ExprNode tagNameNode = tag.getAttrNode("TEMPLATE");
        if (tagNameNode == null)
          tagNameNode = tag.getAttrNode("NAME");
        tagName = EvaluateEngine._String(tagNameNode);
        if (tagName.length() > 4 && tagName.toUpperCase().endsWith(".CFM"))
          tagName = "CF_" + tagName.substring(0, tagName.length() - 4);
      }
      catch (Exception runtimeName) {
        // User needs to wait until runtime to find out if the template name is good or not.
      }
    }

    TagInfo tagInfo = tc.getTagInfo(tag.getTagName());
    
    validate(tag, tagInfo);
    
    // Template-based tags run through the cfmodule tag info; names starting with cf_ or cfa_ use
    // the custom tag class, and every other template tag uses the imported tag class.
    if (tagInfo instanceof JSTTagInfo) {
      tag.templateInfo = (JSTTagInfo) tagInfo;
      tag.tagInfo = tc.getTagInfo("cfmodule");
      String ttl = tag.getTagName().toLowerCase();
      if (ttl.startsWith("cf_") || ttl.startsWith("cfa_"))
        tag.tagClass = (customTagClass == null) ? (customTagClass = loadClass("coldfusion.tagext.lang.CustomTag")) : customTagClass;
      else                  
        tag.tagClass = (importedTagClass == null) ? (importedTagClass = loadClass("coldfusion.tagext.lang.ImportedTag")) : importedTagClass;
    }
    else {
      tag.tagInfo = tagInfo;
      tag.templateInfo = null;

      tag.tagClass = tag.getTagClass(tagInfo);
      if (tag.tagClass == null)
        System.out.println("class null");
    }

    // The context's tag count numbers each tag; tagVar joins the tag info's name with it, so name
    // query with count 7 gives query7.
    tag.tagCount = tc.getTagCount();
    tag.tagVar = tag.tagInfo.getTagName() + tag.tagCount;

    // Tags outside a function reuse the count as their slot, and tags inside one get -1.
    tag.slot = tag.getFunctionDef() == null? tag.tagCount: -1;

    // Uses the local tagName, which for CFMODULE may hold the derived custom tag name.
    if (tagName.equalsIgnoreCase("cfquery"))
      tag.setEscapeSingleQuotes(true);
    // A body node is built when the tag info allows a body and the tag is empty, or when the tag
    // has an end tag; function generator tags skip it because the first phase already moved their
    // body into a function.
    if ((!"EMPTY".equals(tag.tagInfo.getBodyContent()) && tag.isEmpty() ) || tag.hasEndTag())
    {
      // if tag is function generator the bodyCodeNode has to be deleted.
      if (((functionGeneratorTagClass == null) ? (functionGeneratorTagClass = loadClass("coldfusion.tagext.FunctionGeneratorTag") ) : functionGeneratorTagClass).isAssignableFrom(tag.tagClass))
        return;
      
      // wrap the tag's children in a tag body node

        TagBodyNode tagbody = new TagBodyNode(tag);
        // Children move under the body node, which becomes the tag's single child.
        tagbody.children = tag.children;
        // set parent of children to tagbody
        int childrenLen = tagbody.jjtGetNumChildren();
        for(int i = 0; i < childrenLen; i++){
          tagbody.children[i].jjtSetParent(tagbody);
        }
        // a whole tagbody child
        tag.children = new Node[] { tagbody };
    }
  }

  /**
   * Tags recognised by the CFML tag library, and tags with an arguments attribute, are not
   * checked; any other tag has its attribute map passed to the JSP TagInfo.isValid hook.
   */
  private void validate(TagNode tag, TagInfo tagInfo) {       
    // The tag info name lacks the cf prefix, so it is added back before the library lookup.
    String tagName = "cf" + tagInfo.getTagName();
   
    // only validate the taglibs that are for the user and not our own
    if (CFMLTagLibrary.isCFTag(tagName) || tag.containsArgumentsAttr())
      return;
    
    TagData tagData = new TagData(tag.attrMap);
    tagInfo.isValid(tagData);
  }

  /**
   * Applies only outside a function and without TYPE: a constant name of one or two simple parts
   * becomes a checkSimpleParameter call on a page variable, and a non-constant name becomes
   * _checkParam resolved at runtime. A constant name of three or more parts, typed params and
   * params inside functions stay as tags.
   */
  private Node transformCFPARAM(TagNode tag) {

    Node parent = tag.jjtGetParent();
    Node enclosingFunction = tag.getFunctionDef();
    StatementNode result = tag;

    ExprNode typeExpr = tag.getAttrNode("TYPE");
    
    if((typeExpr == null) && !(enclosingFunction instanceof ASTfunctionDefinition)) {
    
      ExprNode nameExpr = tag.getRequiredAttrNode("NAME");
      CanonicalStringifiedVariable cName = new CanonicalStringifiedVariable(nameExpr);
      if(cName.getSuccessStatus())  {
        
        String[] canonicalNameArray = cName.getCanonicalNames();  
        String constantVarName;
        
        // NAME='foo' declares the page variable FOO and passes its reference together with
        // DEFAULT.
        if(canonicalNameArray.length == 1) {
          constantVarName = canonicalNameArray[0];
          
      
          tc.declarePageVariable(constantVarName);
        

          result = ASTtoolkit.statementLevelExpr(ASTtoolkit.builtin(parent,
                                                                    "checkSimpleParameter",
                                                                    new Node[] {
                                                                    pageVariableReference(parent, constantVarName),
                                                                    tag.getAttrNode("DEFAULT")                                                                
                                                                    }
                                                                    ));        
        } 
        else if(canonicalNameArray.length == 2) {
          // NAME='form.x' splits into stem FORM and key X; the stem is declared as a page variable
          // and passed with the key, the full string and DEFAULT.
          String stem = canonicalNameArray[0]; 
          String key = canonicalNameArray[1];
          
          tc.declarePageVariable(stem);
          

          result = ASTtoolkit.statementLevelExpr(ASTtoolkit.builtin(parent,
                                                                    "checkSimpleParameter",
                                                                    new Node[] {
                                                                    pageVariableReference(parent, stem),
                                                                    ASTtoolkit.literal(parent, key),
        
                                                                    // the following parameter can easily be eliminated as it is checkable at runtime, but
                                                                    // this statically generated code is much more efficient than the runtime hit         
                                                                    // that we take using _checkParam for these items.
                                                                    ASTtoolkit.literal(parent, cName.getBaseString()),
                                                                    tag.getAttrNode("DEFAULT")                                                                
                                                                    }));        
                
        }                      
      }
      // default case: this is an external name.  We have to invoke checkparam to
      // resolve at runtime.
      else {
        result = ASTtoolkit.statementLevelExpr(ASTtoolkit.builtin(parent,
                                                                  "_checkParam",
                                                                  new Node[] {
                                                                  nameExpr,
                                                                  tag.getAttrNode("DEFAULT"),
                                                                  ASTtoolkit.pageInstanceExpr(parent, tag)
                                                                                            
                                                                  }));        
        
      }
    }
    
    return result;
  }  

  /**
   * Query and file loops are retyped as generic tags and handled by cftag; a from/to loop without
   * STEP gets a literal step of 1.0, and other loops are left as they are.
   */
  private void cfloop(ASTcfloop cfloop) {
    ExprNode query = cfloop.getAttrNode("QUERY");
    ExprNode file = cfloop.getAttrNode("FILE");
    if (query != null || file != null) {
      cfloop.id = JJTCFTAG; // handle as a generic tag
      cftag(cfloop);
    }
    else if (cfloop.getAttrNode("FROM") != null && cfloop.getAttrNode("TO") != null && cfloop.getAttrNode("STEP") == null) {
      ASTliteral one = new ASTliteral(Double.valueOf(1.0), cfloop); // default step of 1
      cfloop.putAttrNode("STEP", one);
    }
  }

   /**
    * Raised by cffunction; it carries the nested function's name and the enclosing function's
    * token, so the error can point at both.
    */
   public static class IllegallyNestedFunctionException extends ParseException {
       public String funcName;
       Token enclosingFunc;
       IllegallyNestedFunctionException(Token funcToken, Token enclosingFunc) {
           super(funcToken);
          this.funcName = funcToken.image;
          this.enclosingFunc = enclosingFunc;
       }
       public int getEnclosingLine(){
            return enclosingFunc.beginLine;
        }
       
        public int getEnclosingColumn(){
            return enclosingFunc.beginColumn;
        }


        public String getEnclosingFuncName(){
            return enclosingFunc.image;
        }
               }
  /**
   * Any enclosing function definition makes this cffunction illegal.
   */
  private void cffunction(ASTcffunction cffunction) {
    ASTfunctionDefinition enclosing = cffunction.getFunctionDef();
    if (enclosing != null)
      throw new IllegallyNestedFunctionException(cffunction.getNameToken(), enclosing.getNameToken());
  }

  /**
   * Evaluates a constant expression to an uppercase string and splits it on dots; success means
   * every part is a simple identifier, and a non-constant expression or any bad part leaves
   * success false.
   */
  private class CanonicalStringifiedVariable {
    
     CanonicalStringifiedVariable(ExprNode n) {
      try {
        baseString = EvaluateEngine._String(n).toUpperCase();
        
        // Here what we want is the following: does baseString describe
        // a single scope and key
        if (CFMLParserBase.isValidSimpleIdentifier(baseString)) {
          successful = true;
          canonicalNames = new String[1];
          canonicalNames[0] = baseString;
        } 
        else {
          // foo.bar, so there might be a legit simple variable reference in here.
          StringTokenizer tokenizer = new StringTokenizer(baseString, ".");
          
          // foo.bar gives two slots, and so does foo..bar, because StringTokenizer skips empty
          // tokens between delimiters.
          canonicalNames = new String[tokenizer.countTokens()];
          successful = true;
          
          // The loop stops at the first part that is not a simple identifier, leaving the
          // remaining slots null.
          for(int i = 0; successful && (i < canonicalNames.length); i++){
            try {
              String nextKey = tokenizer.nextToken();
              if(CFMLParserBase.isValidSimpleIdentifier(nextKey)) {
                canonicalNames[i] = nextKey;
              }
              else
                successful = false;
            } // something in the string could not be converted
            catch(Exception tokenizerProblem) {
              successful = false;
            }
          }
        }
      
      } catch (Exception notConstantStringExpr) {
        successful = false;
      }          
    }

    String getBaseString() {
      return baseString;
    }
    
    boolean getSuccessStatus() {
      return successful;
    }
    
    String[] getCanonicalNames(){
      return canonicalNames;
    }
    
    /**
     * Inside a function the base becomes a literal name; outside one it becomes a typed reference
     * to a declared page variable.
     */
    ExprNode baseVariableReference(Node parent) {
      
      String varName = canonicalNames[0]; // this is the base of the variable

      // if we are outside a function do this
      if (parent.getFunctionDef() == null) 
        return SemanticAnalyzer.this.pageVariableReference(parent, varName);
      //if we are inside a function do this
      else
        return ASTtoolkit.literal(parent, varName);
    }   
    
    private boolean successful;     // boolean indicating that baseString has been built
    private String baseString;      // the toUpperCase string of n
    private String[] canonicalNames;

  }

  public static class InvalidRuntimeCallAsLvarException extends ParseException {
    InvalidRuntimeCallAsLvarException(Token t) {
      super(t);
    }
  }

  /**
   * Declares the name on the context and returns a field reference to it, typed as the runtime
   * Variable class.
   */
  private ExprNode pageVariableReference(Node parent, String varName) {
    tc.declarePageVariable(varName);
    InstanceFieldReference ref =  new InstanceFieldReference(parent, varName);
    ref.setType((variableClass == null) ? (variableClass = loadClass("coldfusion.runtime.Variable")) : variableClass);
    return ref;       
  }

  /**
   * Non-string tokens of a literal are embedded expressions; each is walked in postorder with this
   * analyzer and replaced by the result, while string parts stay unchanged.
   */
  private Node transformLiteral(ASTliteral literal) {
    Node result = literal;
    for (int i = 0; i < literal.tokens.size(); i++) {
      Object o = literal.tokens.get(i);
      if (! (o instanceof String)) {
        
        Node temp = Treewalker.postorder((Node) o, this);
                        literal.tokens.setElementAt(temp, i);
      }
    }

    return result;
    
  } 

  static private Class variableClass;

    /**
     * A missing class is rethrown as NoClassDefFoundError, an Error, so callers need no checked
     * exception handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

  /**
   * Thrown when an implicit struct or array literal is assigned to something other than a plain
   * variable reference; line is the left side's source line.
   */
  public static class ImplicitArrayStructDynamicVarException extends ApplicationException {
    public int line;
    private final SemanticAnalyzer analyzer;

    public ImplicitArrayStructDynamicVarException(SemanticAnalyzer analyzer, int line) {
      this.analyzer = analyzer;
      this.line = line;
    }
  }
    
  /**
   * prefix is empty for cfscript try blocks and CF for tag-syntax ones.
   */
  public static class InvalidTryCatchFinallyException extends ParseException {
      public String prefix;
    InvalidTryCatchFinallyException(Token t, String prefix) {
                super(t);
               this.prefix = prefix;
    }
  }
}
