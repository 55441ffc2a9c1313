package javax.microedition.pim;

/**
 * Stands in for ContactList of the JSR-75 PIM API, which no registry serves: the phone's address
 * book, whose items are Contacts.
 */
public interface ContactList extends PIMList {
}
