package coldfusion.compiler;

/**
 * Token literal values and constants.
 */
public interface cfml40Constants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int STAGO = 1;
  /** RegularExpression Id. */
  int ETAGO = 2;
  /** RegularExpression Id. */
  int EXTAGC = 3;
  /** RegularExpression Id. */
  int EXTAGCEMPTY = 4;
  /** RegularExpression Id. */
  int END_CFSCRIPT = 5;
  /** RegularExpression Id. */
  int PCDATA = 6;
  /** RegularExpression Id. */
  int HASHMARK = 7;
  /** RegularExpression Id. */
  int ESCAPED_HASHMARK = 8;
  /** RegularExpression Id. */
  int CFML_COMMENT_START = 9;
  /** RegularExpression Id. */
  int CFML_COMMENT_END = 10;
  /** RegularExpression Id. */
  int CFIF = 13;
  /** RegularExpression Id. */
  int CFELSEIF = 14;
  /** RegularExpression Id. */
  int CFSET = 15;
  /** RegularExpression Id. */
  int CFRETURN = 16;
  /** RegularExpression Id. */
  int CFELSE = 17;
  /** RegularExpression Id. */
  int CFLOOP = 18;
  /** RegularExpression Id. */
  int CFBREAK = 19;
  /** RegularExpression Id. */
  int CFTRY = 20;
  /** RegularExpression Id. */
  int CFCATCH = 21;
  /** RegularExpression Id. */
  int CFRETHROW = 22;
  /** RegularExpression Id. */
  int CFIMPORT = 23;
  /** RegularExpression Id. */
  int CFARGUMENT = 24;
  /** RegularExpression Id. */
  int CFFUNCTION = 25;
  /** RegularExpression Id. */
  int CFCOMPONENT = 26;
  /** RegularExpression Id. */
  int CFPROPERTY = 27;
  /** RegularExpression Id. */
  int CFSWITCH = 28;
  /** RegularExpression Id. */
  int CFINTERFACE = 29;
  /** RegularExpression Id. */
  int CFCASE = 30;
  /** RegularExpression Id. */
  int CFDEFAULTCASE = 31;
  /** RegularExpression Id. */
  int CFPROCESSINGDIRECTIVE = 32;
  /** RegularExpression Id. */
  int CFBODYTAG = 33;
  /** RegularExpression Id. */
  int CFSCRIPT_STMT = 34;
  /** RegularExpression Id. */
  int CFTAG = 35;
  /** RegularExpression Id. */
  int MISC_HTML_ELEMENT = 36;
  /** RegularExpression Id. */
  int EX_CFSCRIPT_TAGC = 37;
  /** RegularExpression Id. */
  int TagAttrName = 38;
  /** RegularExpression Id. */
  int TagAttrEquals = 39;
  /** RegularExpression Id. */
  int BogusOctothorpe = 40;
  /** RegularExpression Id. */
  int TagAttrOther = 41;
  /** RegularExpression Id. */
  int TagAttrHash = 42;
  /** RegularExpression Id. */
  int TagAttrDoubleQuote = 43;
  /** RegularExpression Id. */
  int TagAttrSingleQuote = 44;
  /** RegularExpression Id. */
  int StartDoubleQuoteStringLiteral = 45;
  /** RegularExpression Id. */
  int StartSingleQuoteStringLiteral = 46;
  /** RegularExpression Id. */
  int SINGLE_LINE_COMMENT = 50;
  /** RegularExpression Id. */
  int FORMAL_COMMENT = 51;
  /** RegularExpression Id. */
  int MULTI_LINE_COMMENT = 52;
  /** RegularExpression Id. */
  int ELSE_STMT = 54;
  /** RegularExpression Id. */
  int IF_STMT = 55;
  /** RegularExpression Id. */
  int FOR_STMT = 56;
  /** RegularExpression Id. */
  int WHILE_STMT = 57;
  /** RegularExpression Id. */
  int DO_STMT = 58;
  /** RegularExpression Id. */
  int SWITCH_STMT = 59;
  /** RegularExpression Id. */
  int BREAK_STMT = 60;
  /** RegularExpression Id. */
  int CONTINUE_STMT = 61;
  /** RegularExpression Id. */
  int CASE_SUBSTMT = 62;
  /** RegularExpression Id. */
  int DEFAULT_SUBSTMT = 63;
  /** RegularExpression Id. */
  int IN = 64;
  /** RegularExpression Id. */
  int FUNCTION = 65;
  /** RegularExpression Id. */
  int RETURN = 66;
  /** RegularExpression Id. */
  int TRY_STMT = 67;
  /** RegularExpression Id. */
  int CATCH_STMT = 68;
  /** RegularExpression Id. */
  int LT_OP = 69;
  /** RegularExpression Id. */
  int LTE_OP = 70;
  /** RegularExpression Id. */
  int GT_OP = 71;
  /** RegularExpression Id. */
  int GTE_OP = 72;
  /** RegularExpression Id. */
  int EQ_OP = 73;
  /** RegularExpression Id. */
  int NEQ_OP = 74;
  /** RegularExpression Id. */
  int IMP = 75;
  /** RegularExpression Id. */
  int EQV = 76;
  /** RegularExpression Id. */
  int XOR = 77;
  /** RegularExpression Id. */
  int OR = 78;
  /** RegularExpression Id. */
  int AND = 79;
  /** RegularExpression Id. */
  int NOT = 80;
  /** RegularExpression Id. */
  int EQ = 81;
  /** RegularExpression Id. */
  int NEQ = 82;
  /** RegularExpression Id. */
  int LT = 83;
  /** RegularExpression Id. */
  int LTE = 84;
  /** RegularExpression Id. */
  int GT = 85;
  /** RegularExpression Id. */
  int GTE = 86;
  /** RegularExpression Id. */
  int CONTAINS = 87;
  /** RegularExpression Id. */
  int DOES_NOT_CONTAIN = 88;
  /** RegularExpression Id. */
  int CONCAT = 89;
  /** RegularExpression Id. */
  int ADD = 90;
  /** RegularExpression Id. */
  int SUBTRACT = 91;
  /** RegularExpression Id. */
  int CARET = 92;
  /** RegularExpression Id. */
  int MOD = 93;
  /** RegularExpression Id. */
  int INT_DIV = 94;
  /** RegularExpression Id. */
  int MULTIPLY = 95;
  /** RegularExpression Id. */
  int DIVIDE = 96;
  /** RegularExpression Id. */
  int TRUE = 97;
  /** RegularExpression Id. */
  int FALSE = 98;
  /** RegularExpression Id. */
  int DOT = 99;
  /** RegularExpression Id. */
  int LEFT_BRACKET = 100;
  /** RegularExpression Id. */
  int RIGHT_BRACKET = 101;
  /** RegularExpression Id. */
  int COMMA = 102;
  /** RegularExpression Id. */
  int SEMICOLON = 103;
  /** RegularExpression Id. */
  int COLON = 104;
  /** RegularExpression Id. */
  int ASSIGN = 105;
  /** RegularExpression Id. */
  int MULT_ASSIGN = 106;
  /** RegularExpression Id. */
  int DIV_ASSIGN = 107;
  /** RegularExpression Id. */
  int PLUS_ASSIGN = 108;
  /** RegularExpression Id. */
  int MINUS_ASSIGN = 109;
  /** RegularExpression Id. */
  int CONCAT_ASSIGN = 110;
  /** RegularExpression Id. */
  int MOD_ASSIGN = 111;
  /** RegularExpression Id. */
  int INCREMENT = 112;
  /** RegularExpression Id. */
  int DECREMENT = 113;
  /** RegularExpression Id. */
  int OPEN_BRACE = 114;
  /** RegularExpression Id. */
  int CLOSE_BRACE = 115;
  /** RegularExpression Id. */
  int PARAMETEREXISTS = 116;
  /** RegularExpression Id. */
  int PRESERVESINGLEQUOTES = 117;
  /** RegularExpression Id. */
  int QUOTEDVALUELIST = 118;
  /** RegularExpression Id. */
  int VALUELIST = 119;
  /** RegularExpression Id. */
  int INTEGER = 120;
  /** RegularExpression Id. */
  int DOUBLE = 121;
  /** RegularExpression Id. */
  int Variable = 122;
  /** RegularExpression Id. */
  int Whitespace = 123;
  /** RegularExpression Id. */
  int AnyWS = 124;
  /** RegularExpression Id. */
  int SomeWS = 125;
  /** RegularExpression Id. */
  int EscapedHashMark = 126;
  /** RegularExpression Id. */
  int LiveHashMark = 127;
  /** RegularExpression Id. */
  int HASH = 128;
  /** RegularExpression Id. */
  int CRLF = 129;
  /** RegularExpression Id. */
  int CR = 130;
  /** RegularExpression Id. */
  int LF = 131;
  /** RegularExpression Id. */
  int OPEN_PARENTHESIS = 132;
  /** RegularExpression Id. */
  int CLOSE_PARENTHESIS = 133;
  /** RegularExpression Id. */
  int EndDoubleQuoteString = 134;
  /** RegularExpression Id. */
  int DoubleQuoteString = 135;
  /** RegularExpression Id. */
  int DoubleQuoteEscape = 136;
  /** RegularExpression Id. */
  int EndSingleQuoteString = 137;
  /** RegularExpression Id. */
  int SingleQuoteString = 138;
  /** RegularExpression Id. */
  int SingleQuoteEscape = 139;

  /** Lexical state. */
  int DEFAULT = 0;
  /** Lexical state. */
  int TAG = 1;
  /** Lexical state. */
  int CFEXPR = 2;
  /** Lexical state. */
  int TagAttributeState = 3;
  /** Lexical state. */
  int CFSCRIPT = 4;
  /** Lexical state. */
  int WITHIN_CFML_COMMENT = 5;
  /** Lexical state. */
  int TagAttributeValueState = 6;
  /** Lexical state. */
  int CFSCRIPT_TAG = 7;
  /** Lexical state. */
  int IN_SINGLE_LINE_COMMENT = 8;
  /** Lexical state. */
  int IN_FORMAL_COMMENT = 9;
  /** Lexical state. */
  int IN_MULTI_LINE_COMMENT = 10;
  /** Lexical state. */
  int DoubleQuoteStringState = 11;
  /** Lexical state. */
  int SingleQuoteStringState = 12;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\"<\"",
    "<ETAGO>",
    "\">\"",
    "<EXTAGCEMPTY>",
    "<END_CFSCRIPT>",
    "<PCDATA>",
    "\"#\"",
    "\"##\"",
    "\"<!---\"",
    "\"--->\"",
    "<token of kind 11>",
    "<token of kind 12>",
    "\"cfif\"",
    "\"cfelseif\"",
    "\"cfset\"",
    "\"cfreturn\"",
    "\"cfelse\"",
    "\"cfloop\"",
    "\"cfbreak\"",
    "\"cftry\"",
    "\"cfcatch\"",
    "\"cfrethrow\"",
    "\"cfimport\"",
    "\"cfargument\"",
    "\"cffunction\"",
    "\"cfcomponent\"",
    "\"cfproperty\"",
    "\"cfswitch\"",
    "\"cfinterface\"",
    "\"cfcase\"",
    "\"cfdefaultcase\"",
    "\"cfprocessingdirective\"",
    "<CFBODYTAG>",
    "\"cfscript\"",
    "<CFTAG>",
    "<MISC_HTML_ELEMENT>",
    "\">\"",
    "<TagAttrName>",
    "\"=\"",
    "\"#\"",
    "<TagAttrOther>",
    "\"#\"",
    "\"\\\"\"",
    "\"\\\'\"",
    "\"\\\"\"",
    "\"\\\'\"",
    "\"//\"",
    "<token of kind 48>",
    "\"/*\"",
    "<SINGLE_LINE_COMMENT>",
    "\"*/\"",
    "\"*/\"",
    "<token of kind 53>",
    "\"ELSE\"",
    "\"IF\"",
    "\"FOR\"",
    "\"WHILE\"",
    "\"DO\"",
    "\"SWITCH\"",
    "\"BREAK\"",
    "\"CONTINUE\"",
    "\"CASE\"",
    "\"DEFAULT\"",
    "\"IN\"",
    "\"FUNCTION\"",
    "\"RETURN\"",
    "\"TRY\"",
    "\"CATCH\"",
    "\"<\"",
    "\"<=\"",
    "\">\"",
    "\">=\"",
    "\"==\"",
    "\"!=\"",
    "\"IMP\"",
    "\"EQV\"",
    "\"XOR\"",
    "<OR>",
    "<AND>",
    "<NOT>",
    "<EQ>",
    "<NEQ>",
    "<LT>",
    "<LTE>",
    "<GT>",
    "<GTE>",
    "\"CONTAINS\"",
    "<DOES_NOT_CONTAIN>",
    "\"&\"",
    "\"+\"",
    "\"-\"",
    "\"^\"",
    "<MOD>",
    "\"\\\\\"",
    "\"*\"",
    "\"/\"",
    "\"TRUE\"",
    "\"FALSE\"",
    "\".\"",
    "\"[\"",
    "\"]\"",
    "\",\"",
    "\";\"",
    "\":\"",
    "\"=\"",
    "\"*=\"",
    "\"/=\"",
    "\"+=\"",
    "\"-=\"",
    "\"&=\"",
    "\"%=\"",
    "\"++\"",
    "\"--\"",
    "\"{\"",
    "\"}\"",
    "\"PARAMETEREXISTS\"",
    "\"PRESERVESINGLEQUOTES\"",
    "\"QUOTEDVALUELIST\"",
    "\"VALUELIST\"",
    "<INTEGER>",
    "<DOUBLE>",
    "<Variable>",
    "<Whitespace>",
    "<AnyWS>",
    "<SomeWS>",
    "\"##\"",
    "\"#\"",
    "\"#\"",
    "\"\\r\\n\"",
    "\"\\r\"",
    "\"\\n\"",
    "\"(\"",
    "\")\"",
    "\"\\\"\"",
    "<DoubleQuoteString>",
    "\"\\\"\\\"\"",
    "\"\\\'\"",
    "<SingleQuoteString>",
    "\"\\\'\\\'\"",
  };

}
