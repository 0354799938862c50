/*
 * Holds one member for display as fixed strings; members built with the two-argument constructor
 * have a null number, so callers of getNumber must allow for it.
 */
package Classes;

/**
 * One member of a personal group: the name and ident shown in the members dialogs, and the phone
 * number when the server gives one.
 */
public class MembersOfPersonalGroup {
    String name;
    String ident;
    String number;

    public MembersOfPersonalGroup(String name, String ident){
        this.name = name;
        this.ident = ident;
    }

    public MembersOfPersonalGroup(String name, String ident, String number){
        this.name = name;
        this.ident = ident;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getIdent() {
        return ident;
    }

    public String getNumber() {
        return number;
    }
}
