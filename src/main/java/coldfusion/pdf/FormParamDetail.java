package coldfusion.pdf;

import java.util.List;

/**
 * One form field: a name with either a single value or, for list boxes, a list of selections, plus
 * a sequence that defaults to 1.
 */
class FormParamDetail {
   private String name;
   private String value = null;
   private int sequence = 1;
   // List box support
   private boolean listBox = false;
   private List listBoxSelection;

   public FormParamDetail(String name, String value, int sequence) {
      this.name = name;
      this.value = value;
      this.sequence = sequence;
   }

   /**
    * Constructor for a list box field.
    * 
    * @param name
    *           Form Field Name
    * @param value
    *           Options Selected in List Box
    * @param sequence
    *           Field sequence
    */
   public FormParamDetail(String name, List value, int sequence) {
      // Only this constructor sets listBox. The value field stays null for list box fields.
      this.listBox = true;
      this.name = name;
      this.listBoxSelection = value;
      this.sequence = sequence;
   }

   public FormParamDetail(String name, String value) {
      this.name = name;
      this.value = value;
   }

   public FormParamDetail(String name, int sequence) {
      this.name = name;
      this.sequence = sequence;
   }

   public FormParamDetail(String name) {
      this.name = name;
   }

   String getName() {
      return this.name;
   }

   int getSequence() {
      return this.sequence;
   }

   String getValue() {
      return this.value;
   }

   public String toString() {
      return "Name : " + this.name + " , Value : " + this.value + " , Sequence : " + this.sequence;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public void setSequence(int sequence) {
      this.sequence = sequence;
   }

   /**
    * The copy is built with the single-value constructor, then listBox and listBoxSelection are
    * carried over. A copy of a list box field reports isListBox true.
    */
   public synchronized Object clone() {
      FormParamDetail formParamDetail = new FormParamDetail(this.name, this.value, this.sequence);
      formParamDetail.listBox = this.listBox;
      formParamDetail.listBoxSelection = this.listBoxSelection;
      return formParamDetail;
   }

   boolean isListBox() {
      return this.listBox;
   }

   List getListBoxSelection() {
      return this.listBoxSelection;
   }
}
