/*
 * Holds one user's profile and account data as mutable strings: naming fields, email, the owning
 * domain's identifier, login credentials and a session identifier. Instances are built either with
 * the ten-argument constructor or empty and then filled by setters, and any field may stay null.
 */
package app.model;

public class User {

    private String uuid;
    private String title;
    private String firstName;
    private String lastName;
    private String middleName;
    private String email;
    /**
     * Stores a domain identifier; nothing in this class checks that it matches the uuid of an
     * existing Domain.
     */
    private String domainId;
    private String login;
    /**
     * Has a setter and a constructor parameter but no getter, so other code can read it back only
     * through toString.
     */
    private String password;
    private String sessionId;

    public User() {
    }

    /**
     * All ten parameters are strings taken by position, so swapping two arguments, for example
     * firstName and lastName, compiles without error and stores them in the wrong fields.
     */
    public User(String uuid, String title, String firstName, String lastName, String middleName, String email, String domainId, String login, String password, String sessionId) {
        this.uuid = uuid;
        this.title = title;
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
        this.email = email;
        this.domainId = domainId;
        this.login = login;
        this.password = password;
        this.sessionId = sessionId;
    }

    public String getDomainId() {
        return domainId;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLogin() {
        return login;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTitle() {
        return title;
    }

    public String getUuid() {
        return uuid;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Lists all ten fields in declaration order; a null field prints as null.
     */
    @Override
    public String toString() {
        return "User{" +
                "uuid='" + uuid + '\'' +
                ", title='" + title + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", middleName='" + middleName + '\'' +
                ", email='" + email + '\'' +
                ", domainId='" + domainId + '\'' +
                ", login='" + login + '\'' +
                ", password='" + password + '\'' +
                ", sessionId='" + sessionId + '\'' +
                '}';
    }
}
