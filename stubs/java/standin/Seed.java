/*
 * The stand-in approval server's data (see StandInServer), read from stubs/seed.json at each start
 * and changed in memory only.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

final class Seed {

    int minimumVersion;
    List<Domain> domains;
    List<User> users;
    List<Item> requisitions;
    List<Item> invoices;
    List<Item> timesheets;
    List<Consultation> consultations = new ArrayList<>();

    static final class Domain {
        String uuid;
        String organizationId;
        String name;
        String description;
        boolean mandatoryPin;
    }

    static final class User {
        String uuid;
        String title;
        String firstName;
        String middleName;
        String lastName;
        String email;
        String domainId;
        String login;
        String password;
        boolean locked;
        boolean mobileActive;
    }

    /** A requisition, invoice or timesheet; budget only for requisitions. */
    static final class Item {
        String uuid;
        String number;
        String description;
        String requester;
        String state;
        String workflowActivityUuid;
        double amount;
        Double budget;
        List<Line> lines = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        List<Attachment> attachments = new ArrayList<>();
    }

    static final class Line {
        String description;
        double quantity;
        double price;
    }

    static final class Comment {
        String author;
        String text;
    }

    static final class Attachment {
        String uuid;
        String fileName;
        String contentType;
        String base64;
    }

    /** One consulted user's part of a consultation on an invoice or requisition. */
    static final class Consultation {
        String uuid;
        String objectType;
        String objectUuid;
        String requesterUuid;
        String consultedUuid;
        String message;
        String answer;
    }
}
