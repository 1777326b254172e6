/*
 * Bundles a message with a User and a Domain into one immutable result. The constructor fixes the
 * values, getters are the only way to read them, and toString nests the toString output of both
 * objects.
 */
package app.model;

public class ValidateUser {

    private String message;
    private User user;
    private Domain domain;

    public ValidateUser(String message, User user, Domain domain) {
        this.message = message;
        this.user = user;
        this.domain = domain;
    }

    public Domain getDomain() {
        return domain;
    }

    public String getMessage() {
        return message;
    }

    public User getUser() {
        return user;
    }

    @Override
    public String toString() {
        return "ValidateUser{" +
                "message='" + message + '\'' +
                ", user=" + user +
                ", domain=" + domain +
                '}';
    }
}
