/*
 * Describes a group with its owner's ident and full name, plus a selected flag that list code can
 * toggle through setSelected. Both constructors take the same four strings; one starts the group
 * unselected and the other takes the flag as an argument.
 */
package Classes;

public class PersonalGroup {
    String groupName;
    String groupIdent;
    String OwnerIdent;
    String OwnerFullName;
    /**
     * Held only in memory on this object; nothing here stores it anywhere else.
     */
    boolean selected;

    public PersonalGroup(String groupName, String groupIdent, String ownerIdent, String ownerFullName){
        this.groupName = groupName;
        this.groupIdent = groupIdent;
        this.OwnerIdent =  ownerIdent;
        this.OwnerFullName = ownerFullName;
        // A group built without a flag starts unselected.
        selected = false;
    }

    public PersonalGroup(String groupName, String groupIdent, String ownerIdent, String ownerFullName, boolean selected){
        this.groupName = groupName;
        this.groupIdent = groupIdent;
        this.OwnerIdent =  ownerIdent;
        this.OwnerFullName = ownerFullName;
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupIdent() {
        return groupIdent;
    }

    public void setGroupIdent(String groupIdent) {
        this.groupIdent = groupIdent;
    }

    public String getOwnerIdent() {
        return OwnerIdent;
    }

    public void setOwnerIdent(String ownerIdent) {
        OwnerIdent = ownerIdent;
    }

    public String getOwnerFullName() {
        return OwnerFullName;
    }

    public void setOwnerFullName(String ownerFullName) {
        OwnerFullName = ownerFullName;
    }
}
