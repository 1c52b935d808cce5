/*
 * Plain holder for seven optional contact fields, read and written through getters and setters.
 * Its merge lets a modified contact carry only some of them without blanking the rest.
 */
package coldfusion.exchange;

/**
 * The less used contact fields: office, department, profession, manager, assistant, nickname
 * and partner (spouse). Unset fields are null.
 */
public class ContactOtherDetails {
    private String office;
    private String department;
    private String profession;
    private String manager;
    private String assistant;
    private String nickname;
    private String partner;

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public String getManager() {
        return manager;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

    public String getAssistant() {
        return assistant;
    }

    public void setAssistant(String assistant) {
        this.assistant = assistant;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPartner() {
        return partner;
    }

    public void setPartner(String partner) {
        this.partner = partner;
    }

    /** Copies the fields other has set. */
    public void setNonNullValues(ContactOtherDetails other) {
        // A null source does nothing. Each field is overwritten only when other's value is
        // non-null, so a merge cannot set a field back to null. For example, merging other with
        // department "Sales" into office "B2", department "HR" gives office "B2", department
        // "Sales". An empty string counts as a value and replaces what is here.
        if (other == null) return;
        if (other.office != null) office = other.office;
        if (other.department != null) department = other.department;
        if (other.profession != null) profession = other.profession;
        if (other.manager != null) manager = other.manager;
        if (other.assistant != null) assistant = other.assistant;
        if (other.nickname != null) nickname = other.nickname;
        // Fields are read directly from other, not through its getters, so a subclass that
        // overrides a getter does not change what gets merged.
        if (other.partner != null) partner = other.partner;
    }
}
