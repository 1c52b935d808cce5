/*
 * Shared numbering for the mail query language: each int names a token kind, and tokenImage holds
 * that kind's printable form at the same index, so tokenImage[SELECT], index 11, is the quoted
 * word select.
 */
package coldfusion.mail;

public interface SqlSelectParserConstants {

  int EOF = 0;
  /**
   * Kinds 1 to 4 are the space, newline, carriage-return and tab separators, which have images but
   * no named constant.
   */
  int ASC = 5;
  int BETWEEN = 6;
  int BY = 7;
  int DESC = 8;
  int FROM = 9;
  int ORDER = 10;
  int SELECT = 11;
  int DELETE = 12;
  int WHERE = 13;
  int AND = 14;
  int OR = 15;
  int NOT = 16;
  int CONTAINS = 17;
  int BODY = 18;
  int TEXTBODY = 19;
  int HTMLBODY = 20;
  int FLAG = 21;
  /**
   * Several names differ from the text they match: MSGID is MessageID, MSGNUM is MessageNumber,
   * RECVDATE is ReceivedDate and ATTACH is Attachments.
   */
  int MSGID = 22;
  int MSGNUM = 23;
  int RECVDATE = 24;
  int SENDER = 25;
  int RECIPIENT = 26;
  int CC = 27;
  int BCC = 28;
  int SENTDATE = 29;
  int SIZE = 30;
  int SUBJECT = 31;
  int DATE = 32;
  int REPLYTO = 33;
  int TO = 34;
  int HEADER = 35;
  int ATTACH = 36;
  int ATTACHFILE = 37;
  int ANSWERED = 38;
  int DELETED = 39;
  int DRAFT = 40;
  int FLAGGED = 41;
  int RECENT = 42;
  int SEEN = 43;
  int USER = 44;
  int LT = 45;
  int LE = 46;
  int GT = 47;
  int GE = 48;
  int EQ = 49;
  int NE = 50;
  int OPENPAREN = 51;
  int CLOSEPAREN = 52;
  int INTEGER_LITERAL = 53;
  int STRING_LITERAL = 54;
  int ID = 55;
  int LETTER = 56;
  int DIGIT = 57;
  int CDATA = 58;

  /**
   * A numbering separate from the token kinds; DEFAULT shares the value 0 with EOF, so values from
   * the two sets must not be compared.
   */
  int DEFAULT = 0;
  int JMS = 1;

  /**
   * Entries 59 and 60, the star and the comma, have no named constant; the array's order must stay
   * aligned with the constants above.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\n\"",
    "\"\\r\"",
    "\"\\t\"",
    "\"asc\"",
    "\"between\"",
    "\"by\"",
    "\"desc\"",
    "\"from\"",
    "\"order\"",
    "\"select\"",
    "\"delete\"",
    "\"where\"",
    "\"and\"",
    "\"or\"",
    "\"not\"",
    "\"contains\"",
    "\"Body\"",
    "\"TextBody\"",
    "\"HtmlBody\"",
    "\"Flag\"",
    "\"MessageID\"",
    "\"MessageNumber\"",
    "\"ReceivedDate\"",
    "\"Sender\"",
    "\"Recipient\"",
    "\"Cc\"",
    "\"Bcc\"",
    "\"SentDate\"",
    "\"Size\"",
    "\"Subject\"",
    "\"Date\"",
    "\"ReplyTo\"",
    "\"To\"",
    "\"Header\"",
    "\"Attachments\"",
    "\"AttachmentFiles\"",
    "\"ANSWERED\"",
    "\"DELETED\"",
    "\"DRAFT\"",
    "\"FLAGGED\"",
    "\"RECENT\"",
    "\"SEEN\"",
    "\"USER\"",
    "\"<\"",
    "\"<=\"",
    "\">\"",
    "\">=\"",
    "\"=\"",
    "\"!=\"",
    "\"(\"",
    "\")\"",
    "<INTEGER_LITERAL>",
    "<STRING_LITERAL>",
    "<ID>",
    "<LETTER>",
    "<DIGIT>",
    "<CDATA>",
    "\"*\"",
    "\",\"",
  };

}
